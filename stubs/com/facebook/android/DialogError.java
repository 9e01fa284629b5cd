// Stand-in for the social sign-in SDK's DialogError: an error in the sign-in dialog.
package com.facebook.android;

public class DialogError extends Throwable {
}
