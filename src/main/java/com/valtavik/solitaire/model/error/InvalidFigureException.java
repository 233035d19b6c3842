/*
 * An unchecked exception for card errors; its message appends the card key it was given.
 */
package com.valtavik.solitaire.model.error;

public class InvalidFigureException extends IllegalStateException {


	private static final long serialVersionUID = -2278938749161185338L;

	public InvalidFigureException() {
	}

	public InvalidFigureException(String error, int cardKey) {
		super(error+" -- CardKey : "+ cardKey);
	}

}
