/*
 * Checked exception carrying an integer error code, which is also embedded in the message,
 * optionally wrapping the underlying exception that caused it.
 */
package com.valtavik.library.common.gdrive;

public class GdriveException extends Exception {

	private int errorCode;

	public GdriveException(int errorCode) {
		super("Gdrive Error : "+errorCode);
		this.errorCode = errorCode;
	}
	
	public GdriveException(int errorCode, Exception e) {
		super("Gdrive Error : "+errorCode, e);
		this.errorCode = errorCode;
	}

	/**
	 * Get the error code
	 * @return the exception code
	 */
	public final int getErrorCode() {
		return errorCode;
	}
}
