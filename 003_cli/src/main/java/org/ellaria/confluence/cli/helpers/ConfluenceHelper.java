/*
 * Keeps one ConfluenceClient, given at construction, for subclasses and package code.
 */
package org.ellaria.confluence.cli.helpers;

import org.ellaria.confluence.cli.ConfluenceClient;

public class ConfluenceHelper {
	protected ConfluenceClient client;

	/**
	 * Package-private, so only this package can call it directly.
	 */
	ConfluenceHelper(ConfluenceClient client) {
		this.client = client;
	}	
}
