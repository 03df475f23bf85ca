/*
 * Builds a trash entry from a JSON object, turning its user fields into user objects and its
 * epoch-millisecond dates into formatted strings, then writes it as one quoted CSV row whose
 * columns match the static header.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Calendar;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;

public class RemoteTrash extends RemoteContent
{

    protected RemoteUser modifier;
    /**
     * Holds the already formatted date string, not the raw milliseconds.
     */
    protected String modified;

    /**
     * 
     * @param ctx trash entry, with "creator", "modifier", "created" and "modified" fields
     * besides the common content fields; dates are epoch milliseconds
     * @throws CliClient.RemoteRestException
     */
    public RemoteTrash(JSONObject ctx) throws CliClient.RemoteRestException
    {
        // The superclass parses the shared content fields such as id, type, space and title.
        super(ctx);
        this.setCreator(new RemoteUser(JsonUtils.getString(ctx, "creator")));
        this.setModifier(new RemoteUser(JsonUtils.getString(ctx, "modifier")));
        this.setCreated(this.convertDate(JsonUtils.getLong(ctx, "created")));
        this.setModified(this.convertDate(JsonUtils.getLong(ctx, "modified")));
    }

    public static void appendCsvHeader(StringBuilder sb)
    {
        sb.append("\"Id\",\"Type\",\"Space\",\"Title\",\"Created\",\"Creator\",\"Modified\",\"Modifier\"");
    }

    public void appendCsv(StringBuilder sb, DateFormatHelper dfh)
    {
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getSpace().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dfh));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModified(dfh));
        // The last column is written without a trailing comma so the row ends cleanly; the column
        // order must match the header.
        CliUtils.appendDoubleQuoteString(sb, getModifier().getName());
    }

    protected String convertDate(long d)
    {
        // Calendar.getInstance uses the JVM's default time zone, so the hour and the Z offset in
        // the result follow the local zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(d);
        return CliUtils.getCalendarAsString(c, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public String getModified()
    {
        return modified;
    }

    public void setModified(String modified)
    {
        this.modified = modified;
    }

    public RemoteUser getModifier()
    {
        return modifier;
    }

    public void setModifier(RemoteUser modifier)
    {
        this.modifier = modifier;
    }
    
}
