package com.bellelix.fingerzilla.purchase;

/**
 * The states and answer codes that pass between the billing service and the purchase observer.
 */
public class Consts {
	/** The state of an item the store reports. */
	public enum PurchaseState {
		PURCHASED,
	}

	/** The store's answer to a request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
	}
}
