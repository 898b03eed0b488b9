/*
 * Stand-in for the in-app billing helper utilities (the store, not here): a bought product.
 */
package it.galsatia.redbitsdk.iabhelperutils;

public class Purchase {

	private final String mSku;
	private final String mOrderId;

	Purchase(String sku, String orderId) {
		mSku = sku;
		mOrderId = orderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
