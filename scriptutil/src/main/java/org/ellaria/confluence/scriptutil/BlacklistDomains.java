package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocked addresses for URLs that macros fetch: the server itself (loopback) and the link-local
 * range, where cloud hosts answer with their instance's secrets, plus those an administrator
 * adds. An entry is an IP address, an address range (address/prefix length), or a domain, which
 * also blocks its sub-domains.
 */
public class BlacklistDomains {

	private static final Logger log = LoggerFactory.getLogger(BlacklistDomains.class);

	/**
	 * The built-in entries are always checked, ahead of any that are added.
	 */
	private static final List<String> BUILT_IN = Arrays.asList("127.0.0.0/8", "0.0.0.0/8", "169.254.0.0/16", "::1/128", "fe80::/10");

	public static boolean isURLBlacklisted(String url, boolean blacklistEnabled) throws MacroExecutionException {
		return isURLBlacklisted(url, blacklistEnabled, null);
	}

	/**
	 * True when the blacklist is enabled and the URL's host is, or resolves to, a blocked address.
	 */
	public static boolean isURLBlacklisted(String url, boolean blacklistEnabled, String[] blacklistDomainValues) throws MacroExecutionException {
		if (!blacklistEnabled) {
			return false;
		}
		String host;
		try {
			// The URL is trimmed before it is parsed. A URL that doesn't parse or has no host
			// throws, rather than being treated as allowed.
			host = new URI(url.trim()).getHost();
		} catch (Exception e) {
			throw new MacroExecutionException("Invalid URL: " + url);
		}
		if (host == null) {
			throw new MacroExecutionException("Invalid URL: " + url);
		}
		// The brackets of an IPv6 literal are removed and the case is lowered, so the host
		// compares with the entries: "[::1]" gives "::1".
		host = host.replaceAll("^\\[|\\]$", "").toLowerCase();
		List<String> entries = new ArrayList<String>(BUILT_IN);
		if (blacklistDomainValues != null) {
			entries.addAll(Arrays.asList(blacklistDomainValues));
		}
		for (String entry : entries) {
			entry = entry.trim().toLowerCase();
			// The first pass checks name entries against the host and its sub-domains:
			// "example.com" blocks "a.example.com" but not "badexample.com".
			if (!entry.isEmpty() && !isAddress(entry) && (host.equals(entry) || host.endsWith("." + entry))) {
				log.debug("{} is blocked by {}", url, entry);
				return true;
			}
		}
		InetAddress[] addresses;
		try {
			// A host that doesn't resolve has no addresses, so only a name entry can block it.
			addresses = InetAddress.getAllByName(host);
		} catch (UnknownHostException e) {
			addresses = new InetAddress[0];
		}
		// The second pass checks every resolved address, so a name that resolves into a blocked
		// range is blocked as well.
		for (String entry : entries) {
			entry = entry.trim().toLowerCase();
			for (InetAddress address : addresses) {
				if (isAddress(entry) && inRange(address, entry)) {
					log.debug("{} is blocked by {}", url, entry);
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isAddress(String entry) {
		// Digits and dots, with an optional /prefix, or anything containing a colon, count as
		// addresses.
		return entry.matches("[0-9.]+(/\\d+)?") || entry.contains(":");
	}

	private static boolean inRange(InetAddress address, String entry) {
		String[] parts = entry.split("/", 2);
		byte[] network;
		try {
			network = InetAddress.getByName(parts[0]).getAddress();
		} catch (UnknownHostException e) {
			return false;
		}
		byte[] bytes = address.getAddress();
		// An IPv4 address never matches an IPv6 entry, nor the other way round.
		if (bytes.length != network.length) {
			return false;
		}
		// Without a prefix the whole address must match: 32 bits for IPv4, 128 for IPv6.
		int bits = (parts.length > 1) ? Integer.parseInt(parts[1]) : bytes.length * 8;
		for (int i = 0; i < bytes.length && bits > 0; i++, bits -= 8) {
			int mask = (bits >= 8) ? 0xff : (0xff << (8 - bits)) & 0xff;
			if ((bytes[i] & mask) != (network[i] & mask)) {
				return false;
			}
		}
		return true;
	}
}
