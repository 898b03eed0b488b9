/*
 * Downloads one campaign picture from the URL passed to execute and writes it, off the main
 * thread, to a file named after the campaign id in the given directory. A non-null result marks
 * success, and only then does onPostExecute, on the main thread, call AdManager.cacheAd so the ad
 * becomes eligible. Failures in fetching, path checking or writing are logged and return null.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;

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
	private String _absolutePath;

	public DownloadImageAsyncTask(AdManager adManager, String campaignId, String absolutePath){
		_adManager = adManager;
		_campaignId = campaignId;
		_absolutePath = absolutePath;
	}

	// Downloads the picture and writes it to its file, off the UI thread; null when either fails
	@Override
	protected Object doInBackground(String... params) {
		RBUtils.debugLog("doInBackground: " + _campaignId);
		Object content = null;
		try {

			// params[0] is the single URL; getContent opens the connection, and its result is read
			// below as an InputStream.
			URL url = new URL(params[0]);
			content = url.getContent();

		} catch (Exception e) {
			RBUtils.debugLog(e.getMessage());
			return null;
		}
		
		InputStream is = (InputStream) content;

		File outFile = new File(_absolutePath + "/" + _campaignId);
		try {
			// The same containment check as in AdManager runs again before writing, since this
			// task writes whatever id it is given.
			if (!isInsideDirectory(new File(_absolutePath), outFile)) {
				RBUtils.debugLog("DownloadImageAsyncTask:: Invalid campaign id: " + _campaignId);
				return null;
			}
		} catch (IOException e) {
			RBUtils.debugLog(e.getMessage());
			return null;
		}

        OutputStream os = null;
        try
        {
        	os = new FileOutputStream(outFile);
        	
        	// Reads into a 2014-byte buffer and writes only the count each read returned, until
        	// read gives -1 at end of stream.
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
			// a partial file would pass for a saved picture on the next start
			outFile.delete();
			return null;
        } finally {
        	try { if (os != null) os.close(); } catch (IOException e) {}
        	try { is.close(); } catch (IOException e) {}
        }
        
	    RBUtils.debugLog("Ad " + _campaignId + " succesfully written.");
		// onPostExecute uses this object only as a non-null success marker.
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
		
        _adManager.cacheAd(_campaignId);
    }

	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
}
