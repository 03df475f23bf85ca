/*
 * Extends RemoteUser with the content or the space being watched, so that one watcher can be
 * written as one CSV row. The row has the content identifier columns first, then the user's short
 * columns. Each JSON constructor sets either content or space, and appendCsv chooses its layout by
 * whether content is null.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteWatch extends RemoteUser {

    protected RemoteContent content;
    protected String space;

    public RemoteWatch(String name) throws CliClient.RemoteRestException {
        super(name);
    }

    /**
     * The watcher field is a JSON string nested inside the reply, so it is parsed again and passed
     * to RemoteUser. Content is set and space stays null.
     */
    public RemoteWatch(RemoteContent content, JSONObject json) throws CliClient.RemoteRestException {
        super(JsonUtils.getJson(JsonUtils.getString(json,"watcher")));
        this.content = content;
    }

    public RemoteWatch(String space, JSONObject json) throws CliClient.RemoteRestException {
        super(JsonUtils.getJson(JsonUtils.getString(json,"watcher")));
        this.space = space;
    }

    public static void appendCsvHeader(StringBuilder out) {
        RemoteContent.appendContentIdentifierCsvHeader(out);
        out.append(',');
        RemoteUser.appendCsvHeaderShort(out);
    }

    public void appendCsv(StringBuilder out) {
        // With no content, the content identifier columns are filled with the space key, empty
        // fields and the literal type "space".
        if (content==null) {
            CliUtils.appendDoubleQuoteString(out,getSpace());
            CliUtils.appendEmptyFields(out,2);
            out.append(',');
            CliUtils.appendDoubleQuoteString(out,"space");
        } else {
            content.appendContentIdentifierCsv(out);
        }
        out.append(',');
        super.appendCsvShort(out);
    }

//setter/getter

    public RemoteContent getContent() {
        return content;
    }

    public void setContent(RemoteContent content) {
        this.content = content;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

}
