/*
 * Formats each error as one tagged line on standard error, then prints the throwable's stack trace
 * there.
 */
package com.valtavik.solitaire.logging;

public final class ConsoleErrorSink implements ErrorSink {
	
	@Override
	public final void log(String tag, String message, Throwable exc) {	
		StringBuilder sbr = new StringBuilder(50);
		sbr.append("[ERROR] ").append(tag).append(" >>> ").append(message);
		
		System.err.println(sbr);
		exc.printStackTrace();
	}

}
