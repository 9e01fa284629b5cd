// Stand-in for the store's in-app billing service: there is no store here, so billing is
// "supported" but every purchase request is answered as not paid (RESULT_USER_CANCELED, no
// PURCHASED state). Only tests may set sPaidForTests, which answers PURCHASED with the payload.
// Answers go through ResponseHandler, posted to the main looper as the store's would arrive.
package com.bellelix.fingerzilla.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BillingService {
	/** Set only by tests: when true, a purchase request is answered PURCHASED with its payload. */
	public static boolean sPaidForTests = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** A purchase request, as handed back with the store's answer. */
	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A restore request; the game never sends one. */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.checkBillingSupportedResponse(true);
			}
		});
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		final boolean fPaid = sPaidForTests;
		Log.d("FZ", "Billing stand-in: purchase request " + productId + " payload " + developerPayload + (fPaid ? " (paid, test)" : " (not paid)"));
		mHandler.post(new Runnable() {
			public void run() {
				if (fPaid) {
					ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
					ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, request.mProductId, 1,
							System.currentTimeMillis(), request.mDeveloperPayload);
				}
				else {
					ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
				}
			}
		});
		return true;
	}

	public void unbind() {
	}
}
