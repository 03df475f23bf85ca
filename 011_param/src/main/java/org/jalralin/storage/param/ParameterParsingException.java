/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception,
 * so callers must catch or declare it.
 */
package org.jalralin.storage.param;

public class ParameterParsingException extends Exception {

	/**
	 * Leaves both message and cause null.
	 */
	public ParameterParsingException() {
	}

	public ParameterParsingException( String s ) {
		super( s );
	}

	public ParameterParsingException( Throwable throwable ) {
		super( throwable );
	}

	public ParameterParsingException( String s, Throwable throwable ) {
		super( s, throwable );
	}

}
