/*
 * Collects XSLT transformation messages and decides when a transform must stop. Each warning,
 * error or fatal callback records a "LEVEL: message" string in one shared list. It then rethrows
 * the exception when the callback's severity is at or above the configured threshold, which
 * defaults to FATAL. After the first rethrow, later callbacks still run the threshold check but
 * add no further messages.
 */
package org.ellaria.confluence.html;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XsltErrorListener implements ErrorListener {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected List<String> errorList = new ArrayList<>();
	protected ErrorLevel errorLevel = ErrorLevel.FATAL;
	/**
	 * Set on the first rethrow; from then on messages are no longer added to errorList.
	 */
	protected boolean terminating = false;

	protected enum ErrorLevel {
		/**
		 * Declaration order matters because compareTo uses ordinals: WARNING < ERROR < FATAL <
		 * NONE. A NONE threshold is therefore never reached, and no callback stops the transform.
		 */
		WARNING, ERROR, FATAL, NONE;

		private static ErrorLevel fromString(String string) {
			try {
				// Case-insensitive, so "warning" maps to WARNING; any unknown name, such as
				// "debug", falls back to FATAL.
				return valueOf(string.toUpperCase());
			} catch (Exception discard) {
				return FATAL;
			}
		}
	}

	public void setErrorLevel(String errorLevel) {
		// A null name leaves the current threshold unchanged.
		if (errorLevel != null)
			this.errorLevel = ErrorLevel.fromString(errorLevel);
	}

	public void setErrorLevel(ErrorLevel errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getErrorLevel() {
		return errorLevel.toString();
	}

	public List<String> getErrorList() { return errorList; }

	@Override
	public void error(TransformerException exception) throws TransformerException {
		addError(ErrorLevel.ERROR, exception);
	}

	@Override
	public void fatalError(TransformerException exception) throws TransformerException {
		addError(ErrorLevel.FATAL, exception);
	}

	@Override
	public void warning(TransformerException exception) throws TransformerException {
		addError(ErrorLevel.WARNING, exception);
	}

	protected void addError(ErrorLevel level, TransformerException exception) throws TransformerException {
		if (!terminating) {
			// Uses toString when the exception carries no message text; otherwise the message is
			// trimmed.
			String message = exception.getMessage() == null ? exception.toString() : exception.getMessage().trim();
			log.debug(level + ": " + message);
			errorList.add(level + ": " + message);
		}

		log.debug("level: {}, errorLevel: {}", level.ordinal(), errorLevel.ordinal());
		// Example: with a threshold of ERROR, a warning (0 >= 1 is false) is only recorded, while
		// an error (1 >= 1) sets terminating and is rethrown.
		if (level.compareTo(errorLevel) >= 0) {
			terminating = true;
			throw exception;
		}
	}
}
