package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlacklistDomainsTest {

	@Test
	void blocksAddressesInTheGivenRangesAndDomainsWithTheirSubDomains() throws Exception {
		String[] blocked = { "192.0.2.0/25", "example.org" };
		assertTrue(BlacklistDomains.isURLBlacklisted("http://192.0.2.100/x", true, blocked));
		assertFalse(BlacklistDomains.isURLBlacklisted("http://192.0.2.200/x", true, blocked));
		assertTrue(BlacklistDomains.isURLBlacklisted("https://wiki.example.org/x", true, blocked));
		assertTrue(BlacklistDomains.isURLBlacklisted("http://[::1]:8080/", true));
		assertFalse(BlacklistDomains.isURLBlacklisted("http://[::1]:8080/", false));
	}
}
