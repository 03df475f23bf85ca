/*
 * Models an attachment read from REST JSON: parent content id, a prefixed attachment id, an
 * optional space and container, and a RemoteAttachmentVersion holding title, size, author and
 * other version data. The constructor fills the fields from JSON and hands the rest of the parsing
 * to the version. getCsvHeader and addCsv emit matching columns whose set grows with outputFormat
 * (above 1, above 2), and both append the version's columns last, so they must change together.
 * The id helpers strip the "att" prefix to get a numeric id. The comparator orders attachments by
 * version title.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Comparator;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;

public class RemoteAttachment
{
    /**
     * Numeric id of the owning content; used in CSV only when no container was parsed.
     */
    protected long parentId;
    protected String attachmentId;

    protected RemoteSpace space;
    protected RemoteContainer container;
    protected RemoteAttachmentVersion version;

    /**
     * setAttachmentId(long) adds this prefix, and the id helpers remove it.
     */
    public static final String ATTACHMENT_ID_PREFIX = "att";

    public RemoteAttachment()
    {
    }

    public RemoteAttachment(
            long parentId,
            JSONObject json,
            String server)
                throws CliClient.RemoteRestException
    {
        // By default the version's detail (number, created date, author) is also read.
        this(parentId, json, true, server);
    }

    public RemoteAttachment(
            long parentId,
            JSONObject json,
            boolean addVersionDetail,
            String server)
                throws CliClient.RemoteRestException
    {
        setParentId(parentId);
        setAttachmentId(JsonUtils.getString(json, "id"));
        // Space and container are optional nested objects; when they are absent the fields stay
        // null and the CSV writes empty values.
        JSONObject spaceJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "space"));
        if (spaceJson != null)
            space = new RemoteSpace(spaceJson);
        JSONObject containerJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "container"));
        if (containerJson != null)
            container = new RemoteContainer(containerJson);
        setVersion(new RemoteAttachmentVersion(json, addVersionDetail, server));
    }

    /**
     * Format 1 gives Title, Id and Parent Id. Format 2 adds Space and Parent Title. Format 3 and
     * above add Alternate Id and Parent Type. The version columns follow. Column order must match
     * addCsv.
     */
    public static String getCsvHeader(
            int outputFormat)
    {
        StringBuilder builder = new StringBuilder();
        if (outputFormat > 1)
            builder.append("\"Space\",");
        builder.append("\"Title\",\"Id\",");
        if (outputFormat > 2)
            builder.append("\"Alternate Id\",");
        if (outputFormat > 1)
        {
            builder.append("\"Parent Title\",");
            if (outputFormat > 2)
                builder.append("\"Parent Type\",");
        }
        builder.append("\"Parent Id\",");
        RemoteAttachmentVersion.appendCsvHeader(builder, outputFormat);
        return builder.toString();
    }

    public void addCsv(
            StringBuilder builder,
            int outputFormat,
            DateFormatHelper dateFormatHelper)
    {
        if (outputFormat > 1)
            CliUtils.appendDoubleQuoteStringWithComma(builder, space == null ? "" : getSpace().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVersion().getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        if (outputFormat > 2)
            CliUtils.appendDoubleQuoteStringWithComma(builder, getAttachmentId());
        if (outputFormat > 1)
        {
            CliUtils.appendDoubleQuoteStringWithComma(builder, container == null ? "" : getContainer().getTitle());
            if (outputFormat > 2)
                CliUtils.appendDoubleQuoteStringWithComma(builder, container == null ? "" : getContainer().getType());
        }
        // The parent id column prefers the container's id and falls back to parentId.
        CliUtils.appendDoubleQuoteString(builder, container == null ? Long.toString(getParentId()) : getContainer().getIdString());
        if (getVersion() != null)
        {
            builder.append(',');
            getVersion().appendCsv(builder, outputFormat, dateFormatHelper);
        }
        else
            RemoteAttachmentVersion.appendCsvEmpty(builder, outputFormat);
    }

    public String getCsv(
            int outputFormat,
            DateFormatHelper dateFormatHelper)
    {
        StringBuilder builder = new StringBuilder();
        addCsv(builder, outputFormat, dateFormatHelper);
        return builder.toString();
    }

    public void debug()
    {
        // 999 exceeds every threshold, so all columns are printed.
        System.out.println("\nattachment data: " + getCsv(999, new DateFormatHelper()));
    }

    public long getParentId()
    {
        return parentId;
    }

    public void setParentId(
            long parentId)
    {
        this.parentId = parentId;
    }

    public long getId()
    {
        return getId(getIdString());
    }

    public static long getId(
            String attachmentId)
    {
        return getAttachmentIdNoPrefix(attachmentId);
    }

    public String getIdString()
    {
        return getAttachmentIdStringNoPrefix(attachmentId);
    }

    public static long getAttachmentIdNoPrefix(
            String temp)
    {
        // NumberUtils.toLong returns 0 when the remainder is not a number; for example "att123"
        // gives 123, but "abc" gives 0.
        return NumberUtils.toLong(getAttachmentIdStringNoPrefix(temp));
    }

    public static String getAttachmentIdStringNoPrefix(
            String temp)
    {
        // Removes every occurrence of the prefix, not only a leading one.
        return temp.replace(ATTACHMENT_ID_PREFIX, "");
    }

    public String getAttachmentId()
    {
        return attachmentId;
    }

    public void setAttachmentId(
            String id)
    {
        this.attachmentId = id;
    }

    public void setAttachmentId(
            long id)
    {
        setAttachmentId(ATTACHMENT_ID_PREFIX + Long.toString(id));
    }

    public String getTitle()
    {
        return getVersion().getTitle();
    }

    public RemoteSpace getSpace()
    {
        return space;
    }

    public void setSpace(
            RemoteSpace space)
    {
        this.space = space;
    }

    public RemoteContainer getContainer()
    {
        return container;
    }

    public void setContainer(
            RemoteContainer container)
    {
        this.container = container;
    }

    public RemoteAttachmentVersion getVersion()
    {
        return version;
    }

    public void setVersion(
            RemoteAttachmentVersion version)
    {
        this.version = version;
    }

    public int compareTo(
            RemoteAttachment object)
    {
        // Case-sensitive ordering by version title; the class does not implement Comparable, so
        // sorting goes through the comparator below.
        return getTitle().compareTo(object.getTitle());
    }

    public static Comparator<RemoteAttachment> comparator = new Comparator<RemoteAttachment>()
    {
        @Override
        public int compare(
                RemoteAttachment o1,
                RemoteAttachment o2)
        {
            return o1.compareTo(o2);
        }
    };
}
