// Stand-in for the social sign-in SDK's FacebookError: an error the service reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
