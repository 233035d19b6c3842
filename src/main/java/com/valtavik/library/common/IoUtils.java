/*
 * Copies a file stream to a path by FileChannel transfer and closes streams without throwing.
 * copyStream takes ownership of the input stream and closes it on every path, and its finally
 * block closes both streams again through closeQuietly.
 */
package com.valtavik.library.common;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class IoUtils {

	/**
	 * Returns 0 after the copy. An IOException is rethrown to the caller, while any other
	 * exception is logged and gives -1. The target file is created or overwritten.
	 */
	public static int copyStream(final String path, final FileInputStream inputStream) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(path));
			final FileChannel in = inputStream.getChannel();
			
			Log.d("CmnIO", ">>> Copying file - size : " + in.size());
	        final FileChannel toChannel = fos.getChannel();
	        toChannel.transferFrom(in, 0, in.size());
	        
	        in.close();
	        toChannel.close();
	        inputStream.close();
	        fos.close();
	        return 0;
		} catch(final IOException error) {
			throw error;
		} catch(final Exception error) {
			Log.e("CmnIO", ">>> Cannot copy from inputstream", error);
		} finally {
			closeQuietly(fos);
			closeQuietly(inputStream);
		}
		return -1;
	}
	
	public static void closeQuietly(final Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(final IOException e) {
				Log.d("CmnIO", "Cannot close stream :" + e.getMessage());
			}
		}
	}
}
