package com.bellelix.fingerzilla.purchase;

import android.util.Log;

/**
 * Hands the billing service's answers to the registered purchase observer. With no observer
 * registered, an answer is logged and dropped.
 */
public class ResponseHandler {
	private static volatile PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** Whether the store supports in-app billing. */
	public static void checkBillingSupportedResponse(boolean supported) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			Log.d("FZ", "ResponseHandler: no observer for billing supported " + supported);
			return;
		}
		observer.onBillingSupported(supported);
	}

	/** The store's answer to a purchase request. */
	public static void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			Log.d("FZ", "ResponseHandler: no observer for " + request.mProductId + ": " + responseCode);
			return;
		}
		observer.onRequestPurchaseResponse(request, responseCode);
	}

	/** A change in the state of an item; the observer gets it through its Handler. */
	public static void purchaseResponse(Consts.PurchaseState purchaseState,
			String productId, int quantity, long purchaseTime, String developerPayload) {
		PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			Log.d("FZ", "ResponseHandler: no observer for " + productId + ": " + purchaseState);
			return;
		}
		observer.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
	}
}
