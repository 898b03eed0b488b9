/*
 * Stand-in for the support library's FileProvider, which no registry serves. It shares the files
 * under the app's files folder that its meta-data android.support.FILE_PROVIDER_PATHS names
 * (<files-path name="..." path="..."/>), as content://<authority>/<name>/<path below it>, and
 * serves them read-only to the app that receives such a uri.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	private Map<String, File> roots;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// Unlike the support library's FileProvider, nothing here checks that the provider is not
		// exported and grants URI permissions.
		roots = readRoots(context, info.authority);
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path = canonicalPath(file);
		// The first root in HashMap order that contains the file is used, whereas the library
		// picks the most specific matching root.
		for (Map.Entry<String, File> root : readRoots(context, authority).entrySet()) {
			String rootPath = canonicalPath(root.getValue());
			if (path.startsWith(rootPath + "/")) {
				return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey())
						.appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/")).build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + path);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and files always open read-only, whereas the library honours write
		// modes.
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = fileFor(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}

	// the shared file a uri names, refused when it is outside its root or missing
	private File fileFor(Uri uri) throws FileNotFoundException {
		String rootName = uri.getPathSegments().get(0);
		File root = roots.get(rootName);
		if (root == null) throw new FileNotFoundException("Unknown root: " + uri);
		File file = new File(root, Uri.decode(uri.getEncodedPath().substring(rootName.length() + 2)));
		if (!canonicalPath(file).startsWith(canonicalPath(root) + "/") || !file.isFile()) {
			throw new FileNotFoundException("Not shared: " + uri);
		}
		return file;
	}

	private static Map<String, File> readRoots(Context context, String authority) {
		Map<String, File> roots = new HashMap<String, File>();
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		try {
			XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
			int type;
			while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "files-path".equals(in.getName())) {
					roots.put(in.getAttributeValue(null, "name"), new File(context.getFilesDir(), in.getAttributeValue(null, "path")));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
		}
		return roots;
	}

	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
