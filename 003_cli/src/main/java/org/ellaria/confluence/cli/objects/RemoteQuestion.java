/*
 * Turns one question record from a REST JSON reply into typed fields, then writes it either as a
 * CSV row or as labelled text lines, and builds the REST paths for question endpoints. The JSON
 * constructor reads the nested "body", "author" and "votes" values in their string form and parses
 * each one again as JSON before taking fields from it. getCsvHeader and addCsv must get the same
 * outputFormat so that the header and the rows have the same columns. The formatted date is
 * derived from the stored epoch millis through new Date.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Date;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdEntity;

public class RemoteQuestion extends IdEntity {
    protected String title = "";
    protected String content = "";
    protected RemoteQuestionsUser author;
    /**
     * Epoch milliseconds. Every date getter unboxes this into new Date, so it must be set before
     * any of them is called, or unboxing null throws a NullPointerException.
     */
    protected Long askDate;
    protected Integer answersCount;
    /**
     * Stays null when the reply has no "votes" object.
     */
    protected Integer totalVotes;

    /**
     * Builds a question from only its id, so title and content stay empty and the other fields
     * stay null.
     */
    RemoteQuestion(long id) {
        super(id);
    }

    public RemoteQuestion(JSONObject json) throws CliClient.RemoteRestException {
        super(JsonUtils.getLong(json, "id"));
        setTitle(JsonUtils.getString(json, "title"));
        {
            // "body" holds nested JSON; its "content" field is the question text.
            JSONObject bodyJson = JsonUtils.getJson(JsonUtils.getString(json, "body"));
            // The question text comes from the parsed "body" object, not from the top level of the
            // reply.
            setContent(JsonUtils.getString(bodyJson, "content"));
        }
        setAuthor(new RemoteQuestionsUser(JsonUtils.getJson(JsonUtils.getString(json, "author"))));
        setAskDate(JsonUtils.getLong(json, "dateAsked"));
        setAnswersCount(JsonUtils.getInteger(json, "answersCount"));
        {
            JSONObject voteJson = JsonUtils.getJson(JsonUtils.getString(json, "votes"));
            // With no votes object the setter is skipped and totalVotes keeps its null default.
            if (voteJson != null)
                setTotalVotes(JsonUtils.getInteger(voteJson, "total"));
        }
    }

    /**
     * Values above 1 add a trailing Content column. For example, format 1 gives 7 columns and
     * format 2 gives 8.
     */
    public static String getCsvHeader(final int outputFormat) {
        final StringBuilder output = new StringBuilder();
        output.append("\"Id\",\"Title\",\"Date Asked\","
                + "\"Author\",\"Author Name\",\"Answers\",\"Votes\"");
        if (outputFormat > 1)
            output.append(",\"Content\"");
        return output.toString();
    }

    /**
     * Writes the columns in header order and ends the row with a newline. A missing author gives
     * two empty author columns instead of failing.
     */
    public void addCsv(final StringBuilder output, final DateFormatHelper dateFormatter, final int outputFormat) {
        CliUtils.appendDoubleQuoteStringWithComma(output, id);
        CliUtils.appendDoubleQuoteStringWithComma(output, title);
        CliUtils.appendDoubleQuoteStringWithComma(output, getAskDate(dateFormatter));
        CliUtils.appendDoubleQuoteStringWithComma(output, author == null ? "" : author.getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(output, author == null ? "" : author.getDisplayName());
        CliUtils.appendDoubleQuoteStringWithComma(output, getAnswersCount());
        // The Votes column is written without a trailing comma, so the separator before the
        // optional Content column is added by hand.
        CliUtils.appendDoubleQuoteString(output, getTotalVotes());
        if (outputFormat > 1) {
            output.append(",");
            CliUtils.appendDoubleQuoteString(output, content);
        }
        output.append('\n');
    }

    /**
     * Unlike the CSV row, this always includes the content and leaves out the author lines when
     * there is no author.
     */
    public String getFormattedOutput(DateFormatHelper dateFormatter) {
        StringBuilder output = new StringBuilder();
        PrettyUtils.appendLine(output, "Id", id);
        PrettyUtils.appendLine(output, "Title", title);
        PrettyUtils.appendLine(output, "Content", content);
        PrettyUtils.appendLine(output, "Date asked", getAskDate(dateFormatter));
        if (author != null) {
            PrettyUtils.appendLine(output, "Author", author.getUserId());
            PrettyUtils.appendLine(output, "Author name", author.getDisplayName());
        }
        PrettyUtils.appendLine(output, "Number of answers", getAnswersCount());
        PrettyUtils.appendLine(output, "Total of votes", getTotalVotes());
        output.append('\n');
        return output.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public RemoteQuestionsUser getAuthor() {
        return author;
    }

    public void setAuthor(RemoteQuestionsUser author) {
        this.author = author;
    }

    public Long getAskDate() {
        return askDate;
    }

    /**
     * Formats with a pattern string, while the next overload uses a shared formatter helper.
     */
    public String getAskDate(final String dateFormat) {
        return CliUtils.getDateAsString(new Date(askDate), dateFormat);
    }

    public String getAskDate(final DateFormatHelper dateFormat) {
        return dateFormat.getDateAsString(new Date(askDate));
    }

    public Date getAskDateAsDate() {
        return new Date(askDate);
    }

    public void setAskDate(Long askDate) {
        this.askDate = askDate;
    }

    public Integer getAnswersCount() {
        return answersCount;
    }

    public void setAnswersCount(Integer answersCount) {
        this.answersCount = answersCount;
    }

    public Integer getTotalVotes() {
        return totalVotes;
    }

    public void setTotalVotes(Integer totalVotes) {
        this.totalVotes = totalVotes;
    }

    // ----- REST requests -----

    public static String getRequestBase() {
        return "/question";
    }

    /**
     * For example, id 42 gives "/question/42".
     */
    public static String getRequest(long id) {
        return getRequestBase() + '/' + Long.toString(id);
    }

    public static String getRequestForSearch() {
        return getRequestBase() + "/search";
    }

    public static String getRequestForWatch(long id) {
        return getRequest(id) + "/watch";
    }

    /**
     * This is the watch path with no question id, unlike getRequestForWatch.
     */
    public static String getRequestForWatchAll() {
        return getRequestBase() + "/watch";
    }

}
