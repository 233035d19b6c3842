package com.valtavik.solitaire.logging;

/**
 * Static front end that routes errors to a single sink chosen on each call.
 */
public final class ErrorLog {

	/**
	 * Enables or disables logging.
	 */
	public static boolean enabled = true;

	private static ErrorSink defaultSink = new ConsoleErrorSink();
	// Used instead of the default sink when set
	private static ErrorSink customSink = null;

	
	/**
	 * Logs an error.
	 * 
	 * @param tag Tag of the error.
	 * 
	 * @param message Description message of the error.
	 * 
	 * @param exc Exception thrown.
	 */
	public static void logError(String tag, String message, Throwable exc) {
		// When disabled, the call returns before a sink is chosen, so nothing is written.
		if (!enabled)
			return;
			
		// A non-null custom sink fully replaces the console default.
		ErrorSink sink = (customSink == null)? defaultSink : customSink;
		sink.log(tag, message, exc);
	}

}
