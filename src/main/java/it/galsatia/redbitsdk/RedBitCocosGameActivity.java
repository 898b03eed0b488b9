/*
 * Adds a Google Play games client to the game activity. The client is built after the parent's
 * onCreate and is connected only when beginUserInitiatedSignIn is called; isSignedIn reports
 * whether it is connected.
 */
package it.galsatia.redbitsdk;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * The launcher activity: the game with its Google Play games client.
 */
public class RedBitCocosGameActivity extends RedBitCocosActivity {

	private GoogleApiClient mApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApiClient = new GoogleApiClient.Builder(this).addApi(Games.API).build();
	}

	public GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public boolean isSignedIn() {
		return mApiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		mApiClient.connect();
	}
}
