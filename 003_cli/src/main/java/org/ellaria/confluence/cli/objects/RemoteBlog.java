/*
 * Models a blog post fetched from the remote content service and turns it into CSV. The header
 * builder and the row writer both key off the same numeric output format, which adds columns as it
 * grows. Values above 2 add the space, above 3 add modifier details, and 999 adds the content
 * body.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;

public class RemoteBlog extends RemoteContent {

    public RemoteBlog(ContentIdentifier cid) {
        super(cid);
    }

    public RemoteBlog(JSONObject json) throws CliClient.RemoteRestException {
        super(json);
    }

    /**
     * Builds the header by prefixing and appending to a base of four columns. For example, format
     * 4 gives Space, Title, Id, Author, Created, Modifier, Modified, Version, Url, while format 1
     * keeps only the base four.
     */
    public static String getCsvHeader(int outputFormat) {
        String csv = "\"Title\",\"Id\",\"Author\",\"Created\"";
        if (outputFormat > 2) {
            csv = "\"Space\"," + csv;
            if (outputFormat > 3) {
                csv += ",\"Modifier\",\"Modified\"";
            }
        }
        if (outputFormat > 1) {
            csv += ",\"Version\",\"Url\"";
            if (outputFormat == 999) {
                csv += ",\"Content\"";
            }
        }
        return csv;
    }

    /**
     * Writes one blog's fields into the caller's builder in header order, each quoted and followed
     * by a comma except the last. No newline is appended here.
     */
    public void addCsvForBlogList(StringBuilder builder, int outputFormat, DateFormatHelper dateHelper) {

        if (outputFormat > 2) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, getSpace().getKey());
        }
        CliUtils.appendDoubleQuoteStringWithComma(builder, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreatorAsString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreated(dateHelper));
        if (outputFormat > 3) {
            CliUtils.appendDoubleQuoteStringWithComma(builder, getModifierAsString());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getModified(dateHelper));
        }
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVersion().getNumber());
        // Url carries no trailing comma, so the row ends here unless format 999 adds a separator
        // and the content.
        CliUtils.appendDoubleQuoteString(builder, getUrl());
        if (outputFormat == 999) {
            builder.append(',');
            CliUtils.appendDoubleQuoteString(builder, getContent());
        }
    }

}
