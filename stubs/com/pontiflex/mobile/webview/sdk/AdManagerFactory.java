// Stand-in for the offer SDK's ad manager factory: the manager has no registration, and its
// start...Activity methods only log (no page opens).
package com.pontiflex.mobile.webview.sdk;

import android.app.Application;
import android.util.Log;

public class AdManagerFactory {
	public static IAdManager createInstance(Application application) {
		return new IAdManager() {
			public boolean hasValidRegistrationData() {
				return false;
			}

			public void startMultiOfferActivity() {
				Log.d("FZ", "Pontiflex stand-in: startMultiOfferActivity");
			}

			public void startRegistrationActivity() {
				Log.d("FZ", "Pontiflex stand-in: startRegistrationActivity");
			}
		};
	}
}
