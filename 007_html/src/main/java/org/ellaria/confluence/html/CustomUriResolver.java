/*
 * Refuses URI resolution during an XML transformation. Any non-blank href makes resolve throw a
 * TransformerException carrying a localized warning. A null or blank href returns null, which
 * under the URIResolver contract leaves resolution to the processor's default behaviour.
 */
package org.ellaria.confluence.html;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CustomUriResolver implements URIResolver {
	private static final Logger log = LoggerFactory.getLogger(CustomUriResolver.class);
	/**
	 * Looked up once per instance through ComponentLocator when the resolver is created.
	 */
	final I18nResolver resolver = (I18nResolver)ComponentLocator.getComponent(I18nResolver.class);

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		log.debug(" resolve: " + base + " | " + href);
		//detected as a problem
		if(StringUtils.isNotBlank(href)) {
			throw new TransformerException(resolver.getText("org.ellaria.confluence.html.data.exfiltration.message-warning"));
		}


		return null;
	}

}
