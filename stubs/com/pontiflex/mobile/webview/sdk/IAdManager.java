// Stand-in for the offer SDK's ad manager: the offer and registration pages.
package com.pontiflex.mobile.webview.sdk;

public interface IAdManager {
	boolean hasValidRegistrationData();

	void startMultiOfferActivity();

	void startRegistrationActivity();
}
