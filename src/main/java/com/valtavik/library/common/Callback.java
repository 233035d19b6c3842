package com.valtavik.library.common;

/**
 * Base completion hook shared by StreamCallback and StringCallback.
 */
public interface Callback {
	
	/**
	 * Called when a value is ready
	 */
	public void onDone();
}
