package com.valtavik.solitaire.logging;

/**
 * Receives each error that ErrorLog passes on, one call per logged error.
 */
public interface ErrorSink {

	/**
	 * Logs an error.
	 * 
	 * @param tag Tag of the error.
	 * 
	 * @param message Description message of the error.
	 * 
	 * @param exc Exception thrown.
	 */
	void log(String tag, String message, Throwable exc);

}
