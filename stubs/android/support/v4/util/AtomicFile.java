/*
 * Stand-in for the support library's AtomicFile, which no registry serves: it hands on to the
 * framework's android.util.AtomicFile. failWrite(null), for a write that never started, does nothing.
 */
package android.support.v4.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AtomicFile {

	private final android.util.AtomicFile mFile;

	public AtomicFile(File baseName) {
		mFile = new android.util.AtomicFile(baseName);
	}

	public FileOutputStream startWrite() throws IOException {
		return mFile.startWrite();
	}

	public void finishWrite(FileOutputStream str) {
		mFile.finishWrite(str);
	}

	public void failWrite(FileOutputStream str) {
		if (str != null) mFile.failWrite(str);
	}
}
