package org.ellaria.confluence.html;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler of the external entity checks: a warning is only logged, an error or a fatal
 * error ends the check, so the document or stylesheet is refused.
 */
class CustomErrorHandler implements ErrorHandler {

	private static final Logger log = LoggerFactory.getLogger(CustomErrorHandler.class);

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		// A warning is logged at debug level only, and parsing goes on.
		log.debug("warning: {}", exception.toString());
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		// Rethrowing makes a recoverable error end the parse, just like a fatal one.
		throw exception;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
}
