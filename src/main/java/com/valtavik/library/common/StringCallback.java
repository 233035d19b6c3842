package com.valtavik.library.common;

/**
 * Adds a string hook that returns an int status, alongside onDone.
 */
public interface StringCallback extends Callback {
	/**
	 * Called when a value is ready
	 */
	public int onString(final String value);
}
