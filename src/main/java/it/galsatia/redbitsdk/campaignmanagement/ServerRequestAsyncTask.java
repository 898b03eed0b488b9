package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

import it.galsatia.redbitsdk.RBUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the campaign list in the background and hands the body (null on any failure) to the
 * AdManager on the main thread.
 */
public class ServerRequestAsyncTask extends AsyncTask<String, Void, String> {

	private AdManager _adManager;

	public ServerRequestAsyncTask(AdManager adManager) {
		_adManager = adManager;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			HttpClient client = new DefaultHttpClient();
			// params[0] is the URL, and only the first parameter is used.
			HttpResponse response = client.execute(new HttpGet(params[0]));
			// The body is returned whatever the HTTP status, so an error page reaches parseJson as
			// text.
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			RBUtils.debugLog("ServerRequestAsyncTask: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on every outcome, so parseJson also receives null after a failed fetch.
		_adManager.parseJson(result, true);
	}
}
