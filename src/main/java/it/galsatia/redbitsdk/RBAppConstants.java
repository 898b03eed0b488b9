package it.galsatia.redbitsdk;

/**
 * The game's ids on the services it uses. These are placeholders: each build puts its own ids here.
 */
public class RBAppConstants {

	// Google Play games leaderboards, indexed by the leaderboard number the game sends
	public static final String[] kLeaderboardsIDAndroid = { "YOUR_LEADERBOARD_ID" };

	// in-app billing: consumable and non-consumable products
	public static final String[] kIABCItemsIDs = { "YOUR_CONSUMABLE_ITEM_ID" };
	/**
	 * BillingTest buys index 0 of each array, so both arrays need at least one entry.
	 */
	public static final String[] kIABNCItemsIDs = { "YOUR_NON_CONSUMABLE_ITEM_ID" };

	// how long the cached campaign list is used before it is fetched again, in milliseconds
	public static final long kJsonCacheLimit = 60 * 60 * 1000L;
}
