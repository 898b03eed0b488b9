/*
 * Stand-in for the in-app billing helper utilities, that is for the store, which is not here.
 * Its catalogue holds only the products a test adds, and it answers unpaid: the purchase flow
 * reports that the user cancelled, unless a test's own call makes the store take the payment.
 * A bought product stays owned until it is consumed.
 */
package it.galsatia.redbitsdk.iabhelperutils;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// the store's side, one per process
	private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean paysForTesting = false;
	private static int orders = 0;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For a test's own call only: puts a product in the store's catalogue. */
	public static synchronized void addProductForTesting(SkuDetails details) {
		catalogue.put(details.getSku(), details);
	}

	/** For a test's own call only: makes the store take the payment of the purchases that follow. */
	public static synchronized void setPaysForTesting(boolean pays) {
		paysForTesting = pays;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : owned.values()) inv.addPurchase(purchase);
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (catalogue.containsKey(sku)) inv.addSkuDetails(catalogue.get(sku));
				}
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (!paysForTesting) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else if (!catalogue.containsKey(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable.");
			} else if (owned.containsKey(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
			} else {
				purchase = new Purchase(sku, "GPA.0000-" + (++orders));
				owned.put(sku, purchase);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean consumed;
		synchronized (IabHelper.class) {
			consumed = owned.remove(purchase.getSku()) != null;
		}
		listener.onConsumeFinished(purchase, consumed
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
	}
}
