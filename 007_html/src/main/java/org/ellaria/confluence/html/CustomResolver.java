package org.ellaria.confluence.html;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver that only resolves a system id equal to the JVM temp directory path; every other
 * id gets an empty input source.
 */
class CustomResolver implements EntityResolver {

	private static final Logger log = LoggerFactory.getLogger(CustomResolver.class);

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {

		log.debug("SystemId:" + systemId + " publicId:" + publicId);
		//return a blank path if we don't expect the systemId to match our resource

		//get tmpdir
		String entityPath = System.getProperty("java.io.tmpdir");
		log.debug("temp path:{}", entityPath);

		// An empty InputSource keeps the parser from fetching the requested external entity.
		if(systemId == null || systemId.isEmpty() ||  !systemId.equals(entityPath))  {
			log.debug("returning blank path");
			return new InputSource();
		}

		//construct the inputsource based on the match case.
		return new InputSource(entityPath);
	}
}
