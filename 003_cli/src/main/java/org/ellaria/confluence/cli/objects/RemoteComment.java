/*
 * Models a comment as content tied to the item it belongs to, and writes it as a CSV row. The
 * parent content supplies the space, title and page id columns, while the comment itself supplies
 * author, dates, parent id and body. The comment's own JSON doubles as its storage body.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;

public class RemoteComment extends RemoteContent {
    /**
     * The item being commented on, used only for the leading columns in wider formats.
     */
    protected RemoteContent content;

    public RemoteComment(RemoteContent content) {
        this.content = content;
    }

    public RemoteComment(RemoteContent content, JSONObject json) {
        super(json);
        this.content = content;
    }

    /**
     * Format 1 gives five columns. Any higher format wraps them with Space, Title, Page Id and
     * Parent Id in front and Content at the end.
     */
    public static String getCsvHeader(int outputFormat) {
        String csv = "\"Id\",\"Author\",\"Created\",\"Modifier\",\"Updated\"";
        if (outputFormat > 1) {
            csv = "\"Space\",\"Title\",\"Page Id\",\"Parent Id\"," + csv + ",\"Content\"";
        }
        return csv;
    }

    public void appendCsv(StringBuilder builder, int outputFormat, DateFormatHelper dateHelper) {
        if (outputFormat > 1) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, content.getSpace().getKey());
            CliUtils.appendDoubleQuoteStringWithComma(builder, content.getTitle());
            CliUtils.appendDoubleQuoteStringWithComma(builder, content.getId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getParentId());
        }
        // Comment id
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreatorAsString());
        CliUtils.appendDoubleQuoteString(builder, getCreated(dateHelper));
        // The Modifier and Updated columns are left blank when the comment looks unedited, meaning
        // there is no modified date or it equals the created date, and the modifier matches the
        // creator.
        if ((getModified() == null || getModified().equals(getCreated())) && getModifierAsString().equals(getCreatorAsString())) {
            CliUtils.appendEmptyFields(builder, 2);
        } else {
            builder.append(',');
            CliUtils.appendDoubleQuoteStringWithComma(builder, getModifierAsString());
            CliUtils.appendDoubleQuoteString(builder, getModified(dateHelper));
        }
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, getContent());
        }
        // Unlike the blog rows, each comment row ends its own line.
        builder.append('\n');
    }

    @Override
    protected JSONObject getContentBodyStorageJson() throws CliClient.RemoteRestException {
        // The comment JSON already carries the body, so it is returned as is, with no further
        // fetch.
        return json;
    }

    @Override
    public void setAncestors() throws CliClient.RemoteRestException {
        // Ancestors come from the nested "version", then "content" JSON, not from the top-level
        // object.
        JSONObject contentJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "version", "content"));
        setAncestors(JsonUtils.getJsonArray(JsonUtils.getString(contentJson, "ancestors")));
    }

    @Override
    public RemoteComment getParent() throws CliClient.ClientException {
        // Yields the parent only when it is another comment; a comment whose parent is not a
        // comment gets null.
        return super.getParent() instanceof RemoteComment ? (RemoteComment) super.getParent() : null;
    }
}
