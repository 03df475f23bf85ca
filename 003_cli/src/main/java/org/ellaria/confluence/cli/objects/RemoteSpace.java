/*
 * Builds a space from REST JSON. It reads id, name, key and type, an optional plain-text
 * description and home page, a sorted label set from the metadata, and a browser URL worked out
 * from whichever links are present. The result can be written as a CSV row or as labelled text.
 * Spaces are ordered by key through compareTo and the two comparators, and REST paths are built
 * from the key after URL-encoding it.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameDescriptionEntity;

/**
 * Acts as a Comparator, and also has its own compareTo. Both order spaces by key.
 */
public class RemoteSpace extends StringIdNameDescriptionEntity implements Comparator<RemoteSpace> {
	protected String key;
	protected String type;
	protected RemotePage homePage;
	/**
	 * Stays null unless the reply has a metadata labels object. Its order follows RemoteLabel's
	 * natural ordering.
	 */
	protected SortedSet<RemoteLabel> categorySet;
	protected String url;

	/**
	 * Key-only constructor. Id, name and description are empty, and type, home page, labels and
	 * url stay null.
	 */
	public RemoteSpace(final String key) {
		super("", "", "");
		setKey(key);
	}

	public RemoteSpace(final JSONObject spaceJson) {
		super(JsonUtils.getString(spaceJson, "id"), JsonUtils.getString(spaceJson, "name"), "");
		{
			key = JsonUtils.getString(spaceJson, "key");
			type = JsonUtils.getString(spaceJson, "type");
			// The description is JSON text. The plain value is set only when it parses to an
			// object, and otherwise the empty description from super is kept.
			String descriptionText = JsonUtils.getStringOrNull(spaceJson, "description");
			JSONObject description = JsonUtils.getJsonOrNull(descriptionText);
			if (description != null)
				setDescription(JsonUtils.getString(description, "plain", "value"));
			// The same variable is reused to hold the home page JSON text.
			descriptionText = JsonUtils.getStringOrNull(spaceJson, "homepage");
			JSONObject homePageItem = JsonUtils.getJsonOrNull(descriptionText);
			if (homePageItem != null) {
				setHomePage(new RemotePage(homePageItem));
			}
		}
		{
			final JSONObject metaData = JsonUtils.getJson(spaceJson, "metadata", "labels");
			if (metaData != null) {
				RemoteLabel remoteLabel;
				categorySet = new TreeSet<RemoteLabel>();
				final JSONArray array = JsonUtils.getJsonArray(metaData, "results");
				// Items in the results array that are not JSON objects are skipped.
				for (final Object object : array) {
					if (object instanceof JSONObject) {
						remoteLabel = new RemoteLabel((JSONObject) object);
						categorySet.add(remoteLabel);
					}
				}
			}
		}
		{
			// Starts empty, so the URL is "" when the links are missing or fit none of the cases
			// below.
			url = "";
			final JSONObject _links = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(spaceJson, "_links"));
			if (_links != null) {
				final String base = JsonUtils.getStringOrNull(_links, "base");
				final String context = JsonUtils.getStringOrNull(_links, "context");
				final String webui = JsonUtils.getStringOrNull(_links, "webui");
				// Case 1: all three parts are present, so base, context and webui are joined. When
				// the joined URL has the doubled wiki segment on the checked domain, the first
				// "/wiki" after ".net" is dropped.
				if (base != null && context != null && webui != null) {
					url = CliUtils.concatenateUrlSegments(CliUtils.concatenateUrlSegments(base, context), webui);
					if (url.contains("atlassian.net/wiki/wiki"))
						url = url.replace(".net/wiki", ".net");
				} else if (webui != null) {
					final String self = JsonUtils.getStringOrNull(_links, "self");
					if (self != null) {
						final int pos = self.lastIndexOf("/rest/");
						// Requires "/rest/" to appear after position 0. If not, the URL stays "".
						if (pos > 0)
							url = CliUtils.concatenateUrlSegments(self.substring(0, pos), webui);
					}
				} else {
					// Case 3: there is no webui, so self is rewritten. For example,
					// ".../rest/api/space/MY%20KEY" becomes ".../display/MY+KEY".
					final String self = JsonUtils.getStringOrNull(_links, "self");
					if (self != null)
						url = self.replace("/rest/api/space", "/display").replace("%20", "+");
				}
			}
		}
	}

	public static void appendCsvHeader(final StringBuilder output) {
		output.append("\"Key\",\"Name\",\"Description\",\"Id\",\"Home Page\",\"Home Page Id\",\"Type\",\"Categories\",\"URL\"");
	}

	public void appendCsv(final StringBuilder output) {
		CliUtils.appendDoubleQuoteStringWithComma(output, getKey());
		CliUtils.appendDoubleQuoteStringWithComma(output, getName());
		CliUtils.appendDoubleQuoteStringWithComma(output, getDescription());
		CliUtils.appendDoubleQuoteString(output, getId());
		// With a home page, the comma comes first and each field keeps its trailing comma. Without
		// one, empty fields stand in, so the Type column lines up in both cases.
		if (homePage != null) {
			output.append(',');
			CliUtils.appendDoubleQuoteStringWithComma(output, getHomePage().getTitle());
			CliUtils.appendDoubleQuoteStringWithComma(output, getHomePage().getId());
		} else {
			CliUtils.appendEmptyFields(output, 2);
			output.append(',');
		}
		CliUtils.appendDoubleQuoteStringWithComma(output, getType());
		CliUtils.appendDoubleQuoteStringWithComma(output, getCategorySetAsString());
		CliUtils.appendDoubleQuoteString(output, getUrl());
	}

	public void appendFormattedOutput(StringBuilder output) {
		PrettyUtils.appendLine(output, "Space key", getKey());
		PrettyUtils.appendLine(output, "Id", getId());
		PrettyUtils.appendLine(output, "Name", getName());
		PrettyUtils.appendLine(output, "Description", getDescription());
		if (homePage != null) {
			PrettyUtils.appendLine(output, "Home page title", getHomePage().getTitle());
			PrettyUtils.appendLine(output, "Home page id", getHomePage().getId());
		}
		PrettyUtils.appendLine(output, "Type", getType());
		PrettyUtils.appendLine(output, "Categories", getCategorySetAsString());
		PrettyUtils.appendLine(output, "URL", getUrl());
		output.append("\n");
	}

	// ----- Getters & Setters

	public String getKey() {
		return key;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isPersonal() {
		// Throws if type is null, which is the case after the key-only constructor.
		return getType().equals("personal");
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public RemotePage getHomePage() {
		return homePage;
	}

	public void setHomePage(RemotePage homePage) {
		this.homePage = homePage;
	}

	public SortedSet<RemoteLabel> getCategorySet() {
		return categorySet;
	}

	public String getCategorySetAsString() {
		return (RemoteLabel.getLabelSetAsString(getCategorySet()));
	}

	public void setCategorySet(SortedSet<RemoteLabel> labels) {
		this.categorySet = labels;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void debug(final StringBuilder output) {
		output.append("\nRemote space for debug");
		appendFormattedOutput(output);
		output.append('\n');
	}

	// ----- REST requests -----

	public static String getRequestBase() {
		return "/space";
	}

	public String getRequest() {
		return getRequest(getKey());
	}
	
	/**
	 * Compares by key only, so a null key on either space throws.
	 */
	public int compareTo(RemoteSpace object) {
		return (getKey().compareTo(object.getKey()));
	}

	/**
	 * Shared comparator that hands the work to compareTo, for sorting spaces by key.
	 */
	public static Comparator<RemoteSpace> comparator = new Comparator<RemoteSpace>(){

		@Override
		public int compare(RemoteSpace object1, RemoteSpace object2) {
			return (object1.compareTo(object2));
		}

	};

	@Override
	public int compare(RemoteSpace space1, RemoteSpace space2) {
		return (space1.compareTo(space2));
	}

	/**
	 * If encoding turns a space into '+', that is changed to "%20" for the path. For example, "MY
	 * KEY" would give "/space/MY%20KEY".
	 */
	public static String getRequest(final String spaceKey) {
		final String key = CliUtils.encode(spaceKey).replace("+", "%20");
		return getRequestBase() + '/' + key;
	}

}
