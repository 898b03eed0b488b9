/*
 * Wraps the in-app billing helper in one instance per process and turns its asynchronous results
 * into local broadcasts or listener calls. The constructor starts the helper's setup, and
 * setupDone gates every later call. Before setup succeeds, retrieveProducts answers false with a
 * null list, buyProduct broadcasts failedTransaction, and the inventory calls do nothing. Product
 * ids come from RBAppConstants, consumables first. Restoring, checking and finishing share one
 * inventory query in deliverOwned. It either broadcasts each owned product or consumes the one
 * purchase whose order id matches.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import it.galsatia.redbitsdk.iabhelperutils.IabHelper;
import it.galsatia.redbitsdk.iabhelperutils.IabResult;
import it.galsatia.redbitsdk.iabhelperutils.Inventory;
import it.galsatia.redbitsdk.iabhelperutils.Purchase;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-app billing through the store's helper. Purchases reach the proxy as the local broadcasts
 * productPurchased (with product_id and transaction_id) and failedTransaction.
 */
public class RBIABManager {

	public static final String productPurchased = "productPurchased";
	public static final String failedTransaction = "failedTransaction";

	private static final int RC_REQUEST = 10002;

	private Context context;
	private IabHelper mHelper;
	/**
	 * False until the helper's setup reports success. Setup is started once, in the constructor,
	 * so a failed setup leaves this false for the life of the instance.
	 */
	private boolean setupDone = false;

	public interface OnProductsRetrievedListener {
		void onProductsRetrieved(boolean status, ArrayList<SkuDetails> products);
	}

	private RBIABManager(Context context) {
		this.context = context;
		mHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				RBUtils.debugLog("RBIABManager setup: " + result.getMessage());
				setupDone = result.isSuccess();
			}
		});
	}

	private static RBIABManager mInstance= null;

	/**
	 * Only the first call's context is kept, and later calls ignore theirs. That context must be
	 * an Activity, since buyProduct casts it to one.
	 */
	public static RBIABManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (RBIABManager.class) {
				if (mInstance == null) mInstance = new RBIABManager(context);
			}
		}
		return mInstance;
	}

	// consumables first, then non-consumables
	private List<String> allProducts() {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and addAll
		// would throw on it. With one id in each array this gives [consumable, non-consumable].
		List<String> products = new ArrayList<String>(Arrays.asList(RBAppConstants.kIABCItemsIDs));
		products.addAll(Arrays.asList(RBAppConstants.kIABNCItemsIDs));
		return products;
	}

	public void retrieveProducts(final OnProductsRetrievedListener listener) {
		if (!setupDone) {
			listener.onProductsRetrieved(false, null);
			return;
		}
		// true asks for sku details as well as purchases, for the listed skus.
		mHelper.queryInventoryAsync(true, allProducts(), new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				ArrayList<SkuDetails> products = new ArrayList<SkuDetails>();
				if (result.isSuccess()) {
					// Walking allProducts rather than the inventory keeps the constants' order and
					// drops ids the store does not know. On failure the list stays empty rather
					// than null, unlike the not-set-up case.
					for (String sku : allProducts()) {
						if (inv.hasDetails(sku)) products.add(inv.getSkuDetails(sku));
					}
				}
				listener.onProductsRetrieved(result.isSuccess(), products);
			}
		});
	}

	public void buyProduct(String productId) {
		if (!setupDone) {
			broadcast(new Intent(failedTransaction));
			return;
		}
		// Needs the first context to be an Activity. The trailing argument is an empty extra-data
		// string.
		mHelper.launchPurchaseFlow((Activity)context, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				RBUtils.debugLog("RBIABManager purchase: " + result.getMessage());
				// A cancelled or failed purchase gives failedTransaction with no extras. Success
				// gives productPurchased carrying the sku and order id.
				if (result.isFailure()) {
					broadcast(new Intent(failedTransaction));
				} else {
					purchased(purchase);
				}
			}
		}, "");
	}

	/** A productPurchased broadcast for each owned non-consumable. */
	public void restoreProducts() {
		deliverOwned(RBAppConstants.kIABNCItemsIDs, null);
	}

	/** A productPurchased broadcast for each owned consumable not yet finished, so the game credits and finishes it. */
	public void checkConsumable() {
		deliverOwned(RBAppConstants.kIABCItemsIDs, null);
	}

	/** Consumes the owned consumable bought in that transaction. */
	public void finishTransaction(String transactionId) {
		deliverOwned(RBAppConstants.kIABCItemsIDs, transactionId);
	}

	// delivers the owned products among skus, or with a transaction id consumes the one bought in it
	private void deliverOwned(final String[] skus, final String transactionId) {
		// Unlike buyProduct, nothing is reported here when setup is not done, so restore, check
		// and finish then produce no broadcast at all.
		if (!setupDone) return;
		// false skips sku details and no extra skus are passed, because only owned purchases are
		// needed.
		mHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure()) return;
				for (String sku : skus) {
					if (!inv.hasPurchase(sku)) continue;
					Purchase purchase = inv.getPurchase(sku);
					// A null transactionId means deliver. Otherwise only the consume branch can
					// run and nothing is broadcast. Example: finishTransaction("A1") with an owned
					// consumable whose order id is "A1" consumes it, so a later checkConsumable no
					// longer broadcasts it.
					if (transactionId == null) {
						purchased(purchase);
					} else if (transactionId.equals(purchase.getOrderId())) {
						mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(Purchase purchase, IabResult result) {
								RBUtils.debugLog("RBIABManager consume: " + result.getMessage());
							}
						});
					}
				}
			}
		});
	}

	private void purchased(Purchase purchase) {
		Intent intent = new Intent(productPurchased);
		intent.putExtra("product_id", purchase.getSku());
		intent.putExtra("transaction_id", purchase.getOrderId());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Local broadcasts stay inside this app's process; a receiver must register with the same
		// LocalBroadcastManager to get them.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
