/*
 * Holds a user built from constructor arguments or from one REST JSON item. The JSON constructor
 * chooses between two field layouts depending on whether an "accountId" key is present, and in
 * that layout it builds the profile URL itself. The CSV output has three widths chosen by
 * outputFormat, from the name alone up to the full columns plus groups. Groups are filled only
 * through setGroups and are never read from JSON.
 */
package org.ellaria.confluence.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteUser {
	protected String name;
	protected String userKey;
	protected String displayName;
	protected String email;
	protected String url;
	protected String type;
	/**
	 * Set only by the JSON constructor, from the presence of "accountId", or by setCloud.
	 */
	protected boolean isCloud = false;
	/**
	 * Starts as an empty list, so the formatted output skips the groups section until setGroups
	 * supplies some.
	 */
	protected List<String> groups = new ArrayList<String>();

	public RemoteUser(final String name) {
		this.name = name;
	}

	public RemoteUser(final String name, final String userKey, final String displayName, final String email) {
		this(name);
		this.userKey = userKey;
		this.displayName = displayName;
		this.email = email;
	}

	public RemoteUser(JSONObject userItem) {
		// The key only has to be present, even if its value is null, for the item to be taken as
		// the accountId layout.
		isCloud = userItem.containsKey("accountId");
		// In the accountId layout the account id becomes the user key, and the value may be null.
		setUserKey(isCloud ? JsonUtils.getStringOrNull(userItem, "accountId") : JsonUtils.getStringOrNull(userItem, "userKey"));
		name = JsonUtils.getString(userItem, (isCloud ? "publicName" : "username"));
		displayName = JsonUtils.getString(userItem, "displayName");
		type = JsonUtils.getString(userItem, "type");
		email = JsonUtils.getString(userItem, "email");
		if (isCloud) {
			final String base = JsonUtils.getStringOrNull(userItem, "_links", "base");
			if (base != null)
				url = base.replace("/wiki", "") + "/people/" + getUserKey();
		} else {
			url = JsonUtils.getString(userItem, "url");
		}
	}

	/**
	 * Formats 1 and below write no header. Formats 2 to 998 write six columns, and 999 or more add
	 * Groups.
	 */
	public static void appendCsvHeader(final StringBuilder output, final int outputFormat) {
		if (outputFormat > 1) {
			output.append("\"User\",\"User Key\",\"Name\",\"Email\",\"Type\",\"URL\"");
			if (outputFormat >= 999) {
				output.append(",\"Groups\"");
			}
		}
	}

	public static void appendCsvHeaderShort(final StringBuilder output) {
		output.append("\"User\",\"User Key\",\"User Name\",\"User Email\",\"User Type\"");
	}

	public void appendCsv(final StringBuilder output, final int outputFormat) {
		// At formats 1 and below only the name is written, followed by a comma, so the caller's
		// next columns follow straight on.
		if (outputFormat <= 1) {
			CliUtils.appendDoubleQuoteStringWithComma(output, getName());
		} else {
			// Writes the same five columns as appendCsvShort, then the URL, which together make
			// the six header columns.
			appendCsvShort(output);
			output.append(',');
			CliUtils.appendDoubleQuoteString(output, getUrl());
			if (outputFormat >= 999) {
				output.append(',');
				CliUtils.appendDoubleQuoteString(output, getGroupsAsString());
			}
		}
	}

	public void appendCsvShort(final StringBuilder output) {
		CliUtils.appendDoubleQuoteStringWithComma(output, getName());
		CliUtils.appendDoubleQuoteStringWithComma(output, getUserKey());
		CliUtils.appendDoubleQuoteStringWithComma(output, getDisplayName());
		CliUtils.appendDoubleQuoteStringWithComma(output, getEmail());
		CliUtils.appendDoubleQuoteString(output, getType());
	}

	/**
	 * User key is printed only when it is not null, and email, type and URL only when they are not
	 * blank. Each group is indented one level under a Groups heading.
	 */
	public void appendFormattedOutput(final StringBuilder output) {
		PrettyUtils.appendLine(output, "User", getName());
		PrettyUtils.appendLineNotNull(output, "User key", getUserKey());
		PrettyUtils.appendLine(output, "Full name", getDisplayName());
		PrettyUtils.appendLineNotBlank(output, "Email", getEmail());
		PrettyUtils.appendLineNotBlank(output, "Type", getType());
		PrettyUtils.appendLineNotBlank(output, "URL", getUrl());
		if (!getGroups().isEmpty()) {
			PrettyUtils.appendLine(output, "Groups", "");
			for (final String group : getGroups()) {
				PrettyUtils.appendLine(output, "Group", group, 1);
			}
		}
	}

	public String getFormattedOutput() {
		StringBuilder out = new StringBuilder();
		appendFormattedOutput(out);
		out.append('\n');
		return out.toString();
	}

	/**
	 * Copies the scalar fields only. Groups and isCloud keep their current values.
	 */
	public void copy(final RemoteUser from) {
		setName(from.getName());
		setUserKey(from.getUserKey());
		setDisplayName(from.getDisplayName());
		setType(from.getType());
		setEmail(from.getEmail());
		setUrl(from.getUrl());
	}

	// ----- Getters & Setters

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(final String userKey) {
		this.userKey = userKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String fullName) {
		this.displayName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public List<String> getGroups() {
		return groups;
	}

	public String getGroupsAsString() {
		// Joins the groups with commas for the single Groups CSV column.
		return (CliUtils.listToSeparatedString(getGroups(), ","));
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public boolean isCloud() {
		return isCloud;
	}

	public void setCloud(boolean isCloud) {
		this.isCloud = isCloud;
	}

	// ----- REST requests -----

	public static String getRequestBase() {
		return "/user";
	}

	/*
	 * Debug methods.
	 */
	public void debug() {
		// Writes the formatted block to standard output.
		debug(System.out);
	}

	public void debug(PrintStream out) {
		out.println(getFormattedOutput());
	}

}
