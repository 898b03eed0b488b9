package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Object>{

	private AdManager _adManager;
	private String _campaignId;
	private String _asbolutePath;

	public DownloadImageAsyncTask(AdManager adManager, String campaignId, String absolutePath){
		_adManager = adManager;
		_campaignId = campaignId;
		_asbolutePath = absolutePath;

		if(Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}
	}

	@Override
	protected Object doInBackground(String... params) {
		RBUtils.debugLog("doInBackground: " + _campaignId);
		Object content = null;
		try {

			URL url = new URL(params[0]);
			content = url.getContent();

		} catch (Exception e) {
			RBUtils.debugLog(e.getMessage());
		}
		return content;
	}
	
	@Override
    protected void onPostExecute(Object result)
    {
		super.onPostExecute(result);
		
		if (result == null){
			RBUtils.debugLog("DownloadImageAsyncTask:: Critical error in onPostExecute");
			return;
		} else {
			RBUtils.debugLog("onPostExecute: " + _campaignId);
		}
		
		InputStream is = (InputStream) result;

		File outFile = new File(_asbolutePath + "/" + _campaignId);
		try {
			if (!isInsideDirectory(new File(_asbolutePath), outFile)) {
				RBUtils.debugLog("DownloadImageAsyncTask:: Invalid campaign id: " + _campaignId);
				return;
			}
		} catch (IOException e) {
			RBUtils.debugLog(e.getMessage());
			return;
		}

        try
        {
        	OutputStream os = new FileOutputStream(outFile);
        	
        	byte[] bytes = new byte[2014];
	   			while (true) {
	   				int i = is.read(bytes);
	   				if ( i == -1) {
	   					break;
	   				}
	   				os.write(bytes, 0, i);
	   			}
	   			
	   			os.close();
	   			
        } catch (Exception e)
        {
			RBUtils.debugLog(e.getMessage());
        }
        
	    RBUtils.debugLog("Ad " + _campaignId + " succesfully written.");
        _adManager.cacheAd(_campaignId);
    }

	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
