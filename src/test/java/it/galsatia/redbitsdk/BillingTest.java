/*
 * Checks billing through the bridge against the test store. Both products are registered before
 * the app starts. Each test then sends buyProduct, retrieveProducts, IAPReady, finishTransaction
 * or restoreProducts as the game would and reads the callbacks the game received. A purchase fails
 * unless the test first makes the store pay.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.galsatia.redbitsdk.iabhelperutils.IabHelper;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BillingTest extends GameHarness {

	/**
	 * The first id of each list, giving one consumable and one non-consumable.
	 */
	private static final String COINS = RBAppConstants.kIABCItemsIDs[0];
	private static final String SHIP = RBAppConstants.kIABNCItemsIDs[0];

	@Before
	public void storeSellsBoth() throws Exception {
		IabHelper.addProductForTesting(new SkuDetails("{productId: '" + COINS + "', title: 'Coins', price: '0.99'}"));
		IabHelper.addProductForTesting(new SkuDetails("{productId: '" + SHIP + "', title: 'Ship', price: '2.99'}"));
		// Products go in before start so that the store already knows them when the app queries
		// it.
		start();
	}

	private void buy(String product) throws Exception {
		game("buyProduct", "{callback: 'bought', product_id: '" + product + "'}");
	}

	@Test
	public void retrieveProductsListsTheStoresDetails() throws Exception {
		game("retrieveProducts", "{callback: 'products'}");
		// Products come back in the constants' order, consumable first, as
		// RBIABManager.retrieveProducts builds the list.
		assertEquals("{\"status\":true,\"products\":[{\"title\":\"Coins\",\"id\":\"" + COINS + "\",\"price\":\"0.99\"},"
				+ "{\"title\":\"Ship\",\"id\":\"" + SHIP + "\",\"price\":\"2.99\"}]}", last("products").toString());
	}

	@Test
	public void buyingWithoutAConnectionOrAnUnknownProductFails() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, isNetworkAvailable returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Sent from a thread without a looper, like the game's, so an exception thrown while
		// raising the failure alert fails the test.
		gameFromItsThread("buyProduct", "{callback: 'bought', product_id: '" + COINS + "'}");
		assertEquals("{\"status\":false,\"error\":\"Internet connection not available\"}", last("bought").toString());
		assertEquals("Internet connection not available", shadowOf(latestAlert()).getMessage());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, an id the store never registered fails with its own error.
		buy("com.other.product");
		assertEquals("Product not available", last("bought").getString("error"));
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		buy(COINS);
		// Without payment, the failure callback carries an empty product id and no purchase
		// callback is sent.
		assertEquals("{\"status\":false,\"product_id\":\"\"}", last("failedTransactionCallback").toString());
		assertNull(last("productPurchasedCallback"));
	}

	@Test
	public void aBoughtConsumableIsDeliveredUntilFinished() throws Exception {
		IabHelper.setPaysForTesting(true);
		buy(COINS);
		JSONObject bought = last("productPurchasedCallback");
		assertEquals(COINS, bought.getString("product_id"));
		String transaction = bought.getString("transaction_id");
		assertFalse(transaction.isEmpty());

		// IAPReady delivers the unfinished consumable again, as a second purchase callback with
		// the same transaction id.
		game("IAPReady", null);
		assertEquals(2, received("productPurchasedCallback").size());
		assertEquals(transaction, last("productPurchasedCallback").getString("transaction_id"));

		game("finishTransaction", "{transaction_id: '" + transaction + "'}");
		game("IAPReady", null);
		// finishTransaction consumed it, so a further IAPReady adds no callback and the count
		// stays at 2.
		assertEquals(2, received("productPurchasedCallback").size());
	}

	@Test
	public void restoreDeliversTheOwnedNonConsumable() throws Exception {
		IabHelper.setPaysForTesting(true);
		buy(SHIP);
		game("restoreProducts", "{callback: 'restored'}");
		assertTrue(last("restored").getBoolean("status"));
		// The first callback came from the purchase and the second from the restore.
		assertEquals(2, received("productPurchasedCallback").size());
		assertEquals(SHIP, last("productPurchasedCallback").getString("product_id"));
	}
}
