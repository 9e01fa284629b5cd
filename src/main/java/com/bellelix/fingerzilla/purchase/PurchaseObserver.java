package com.bellelix.fingerzilla.purchase;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing service's answers (through ResponseHandler). A purchase-state change is
 * posted to the observer's Handler, so it runs on that Handler's thread.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The activity would host the store's buy page; nothing here needs it.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
