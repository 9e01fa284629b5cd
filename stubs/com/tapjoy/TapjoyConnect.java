// Stand-in for the offer SDK's connection: no network. getTapPoints answers getUpdatePoints with
// the running total from system property "tapjoy.points" (default 0), read at each call; the banner
// and featured app answer their failed callbacks; the other calls only log. Answers are posted to
// the main looper, as the SDK's would arrive later.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TapjoyConnect {
	private static TapjoyConnect sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (sInstance == null) {
			sInstance = new TapjoyConnect();
		}
		Log.d("FZ", "Tapjoy stand-in: connected (offline)");
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		Log.d("FZ", "Tapjoy stand-in: setEarnedPointsNotifier");
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		final int nTotal = Integer.getInteger("tapjoy.points", 0);
		Log.d("FZ", "Tapjoy stand-in: getTapPoints total " + nTotal);
		mHandler.post(new Runnable() {
			public void run() {
				notifier.getUpdatePoints("Tokens", nTotal);
			}
		});
	}

	public void initVideoAd(TapjoyVideoNotifier notifier) {
		Log.d("FZ", "Tapjoy stand-in: initVideoAd");
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		mHandler.post(new Runnable() {
			public void run() {
				notifier.getFeaturedAppResponseFailed("offline");
			}
		});
	}

	public void showFeaturedAppFullScreenAd() {
		Log.d("FZ", "Tapjoy stand-in: showFeaturedAppFullScreenAd");
	}

	public void getDisplayAd(final TapjoyDisplayAdNotifier notifier) {
		mHandler.post(new Runnable() {
			public void run() {
				notifier.getDisplayAdResponseFailed("offline");
			}
		});
	}

	public void showOffers() {
		Log.d("FZ", "Tapjoy stand-in: showOffers");
	}

	public void actionComplete(String actionId) {
		Log.d("FZ", "Tapjoy stand-in: actionComplete " + actionId);
	}
}
