package com.valtavik.library.common;

import java.io.FileInputStream;

/**
 * Adds a stream hook that returns an int status, alongside onDone.
 */
public interface StreamCallback extends Callback {
	/**
	 * Called when a value is ready
	 */
	public int onStream(final FileInputStream is);
}
