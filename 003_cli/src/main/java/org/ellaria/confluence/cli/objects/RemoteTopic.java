/*
 * Turns a topic from REST JSON into a URL, featured and watching flags, and the base id, name and
 * description. It writes the topic as a CSV row or a labelled text block and builds the REST paths
 * under "/topic".
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

/**
 * Definition of a Topic
 *
 */
public class RemoteTopic extends IdNameDescriptionEntity {
	protected String url = "";
	protected boolean featured = false;
	protected boolean isWatching = false;
	/**
	 * The JSON constructor never sets this, so it stays 0 unless setQuestionsCount is called. It
	 * appears only in the CSV row.
	 */
	protected long questionsCount = 0;

	/**
	 * Package-private constructor that boxes the id for the base type and leaves the url empty and
	 * both flags false.
	 */
	RemoteTopic(final long id, final String name, final String description) {
		super(Long.valueOf(id), name, description);
	}

	public RemoteTopic(final JSONObject topicJSON) throws CliClient.RemoteRestException {
		// The whole JSON is passed to the base type. Only url, featured and isWatching are read
		// here.
		super(topicJSON);
		setUrl(JsonUtils.getString(topicJSON, "url"));
		setFeatured(JsonUtils.getBoolean(topicJSON, "featured"));
		setWatching(JsonUtils.getBoolean(topicJSON, "isWatching"));
	}

	/**
	 * The column order must match addCsv: name comes before id here.
	 */
	public static String getCsvHeader() {
		return "\"Name\",\"Id\",\"Description\",\"Featured\",\"Watching\",\"Number of Questions\"";
	}

	/**
	 * Each row ends with a newline, and the last column has no trailing comma.
	 */
	public void addCsv(final StringBuilder output) {
		CliUtils.appendDoubleQuoteStringWithComma(output, name);
		CliUtils.appendDoubleQuoteStringWithComma(output, id);
		CliUtils.appendDoubleQuoteStringWithComma(output, description);
		CliUtils.appendDoubleQuoteStringWithComma(output, Boolean.valueOf(featured));
		CliUtils.appendDoubleQuoteStringWithComma(output, Boolean.valueOf(isWatching));
		CliUtils.appendDoubleQuoteString(output, Long.valueOf(questionsCount));
		output.append('\n');
	}

	/**
	 * Leaves out the url and the question count, unlike the CSV row.
	 */
	public String getFormattedOutput() {
		StringBuilder out = new StringBuilder();
		PrettyUtils.appendLine(out, "Name", name);
		PrettyUtils.appendLine(out, "Id", id);
		PrettyUtils.appendLine(out, "Description", description);
		PrettyUtils.appendLine(out, "Featured", Boolean.valueOf(featured));
		PrettyUtils.appendLine(out, "Watching", Boolean.valueOf(isWatching));
		out.append('\n');
		return (out.toString());
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public boolean isWatching() {
		return (isWatching);
	}

	public void setWatching(boolean watch) {
		isWatching = watch;
	}

	public long getQuestionsCount() {
		return (questionsCount);
	}

	public void setQuestionsCount(long questionsCount) {
		this.questionsCount = questionsCount;
	}

	public static String getRequestBase() {
		return "/topic";
	}

	public static String getRequest(long id) {
		return getRequestBase() + '/' + Long.toString(id);
	}

	public static String getRequestForSearch() {
		return getRequestBase() + "/search";
	}

	/**
	 * For example, id 7 gives "/topic/7/watch".
	 */
	public static String getRequestForWatch(long id) {
		return getRequest(id) + "/watch";
	}

}
