/*
 * Turns billing callbacks into app actions. It asks the main activity to show a dialog when
 * billing isn't supported, and it credits currency when an item reaches the PURCHASED state.
 * Purchase and restore responses are only logged. The main activity is fetched when the observer
 * is constructed and again when the dialog is shown.
 */
package com.bellelix.fingerzilla.purchase;

import android.os.Handler;
import android.util.Log;

import com.bellelix.fingerzilla.MainActivity;

/**
 * A purchase observer that integrates with the
 * BillingService.
 * 
 * This class translates callbacks from BillingService into
 * calls on the MainActivity.
 * 
 */
public class MyPurchaseObserver extends PurchaseObserver {

	static final String TAG = "InApp";
	
	/**
	 * Dialog ids passed to the main activity's showDialog. This class uses only the
	 * billing-not-supported id.
	 */
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	

	public MyPurchaseObserver(Handler handler) {
		super(MainActivity.getMainActivity(), handler);
	}

	@Override
	public void onBillingSupported(boolean supported) {
		Log.i(TAG, "supported: " + supported);
		if (!supported) {
			MainActivity.getMainActivity().showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " "
				+ purchaseState);
		
		// Stays 0 when the payload is null or not an integer. For example, payload "50" credits
		// 50, while "abc" logs an error and credits 0.
		int nValue = 0;
		if (developerPayload == null) {
			Log.d(TAG, purchaseState.toString());
		} else {
			Log.d(TAG, purchaseState + "\n\t" + developerPayload);

			// developerPayload is expected to hold the item's currency value
			try {
				nValue = Integer.valueOf( developerPayload );
			} catch( Exception e ) {
				Log.e(TAG, "Unable to get value from " + developerPayload);
			}
		}
		
		// Only PURCHASED credits currency, and every other state is just logged. A payload that
		// failed to parse still reaches this point with 0.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			Log.d(TAG, "You own stuff: " + itemId + " (valued at " + nValue + ")");
			
			MainActivity.addCurrencyAndNotify( nValue );
		}
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		Log.d(TAG, request.mProductId + ": " + responseCode);
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.i(TAG, "purchase was successfully sent to server");
			Log.d(TAG, request.mProductId + ": sending purchase request");
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			Log.i(TAG, "user canceled purchase");
			Log.d(TAG, request.mProductId + ": dismissed purchase dialog");
		} else {
			Log.i(TAG, "purchase failed");
			Log.d(TAG, request.mProductId + ": request purchase returned " + responseCode);
		}
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.d(TAG, "completed RestoreTransactions request");
		} else {
			Log.d(TAG, "RestoreTransactions error: " + responseCode);
		}
	}
}
