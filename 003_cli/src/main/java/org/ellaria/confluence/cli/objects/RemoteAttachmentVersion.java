/*
 * Holds one version of an attachment's metadata, built from REST JSON. updateWithContentInfo reads
 * title, message, author, metadata, extensions and download link. updateWithVersionInfo adds
 * number and created date, then applies content info from the version object and from its nested
 * content, so later sources overwrite earlier values where they supply them. The CSV methods emit
 * columns that RemoteAttachment's header and row rely on. The created date is kept as the raw
 * string and is formatted or parsed on demand.
 */
package org.ellaria.confluence.cli.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.AbstractEntity;

public class RemoteAttachmentVersion extends AbstractEntity
{
    protected String title;
    protected String comment;
    protected String created;       // Format: yyyy-MM-dd'T'HH:mm:ss.SSSZ
    protected String contentType;
    protected Integer number;
    protected RemoteUser author;
    protected Long fileSize;
    protected String url;

    /**
     * Back-reference used only by appendCsvWithContainer, which needs it set together with its
     * space and container.
     */
    protected RemoteAttachment attachment;

    public RemoteAttachmentVersion()
    {
    }

    public RemoteAttachmentVersion(
            JSONObject json,
            boolean addVersionDetail,
            String server)
    {
        // Top-level content info is applied first so that version and nested content values can
        // overwrite it.
        updateWithContentInfo(json, server);
        if (addVersionDetail)
        {
            JSONObject versionJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "version"));
            // With no nested "version" object but a "by" key, the object itself is treated as the
            // version.
            if (versionJson == null && json.containsKey("by"))
                versionJson = json;     // It's already the version JSON
            updateWithVersionInfo(versionJson, server);
        }
    }

    public void updateWithVersionInfo(
            JSONObject versionJson,
            String server)
    {
        if (versionJson != null)
        {
            // Number and created date are only overwritten when present, so missing keys keep
            // earlier values.
            Integer number = JsonUtils.getIntegerOrNull(versionJson, "number");
            if (number != null)
                setNumber(number);

            String created = JsonUtils.getStringOrNull(versionJson, "when");
            if (created != null)
                setCreated(created);

            // The version object is applied before its nested content, so the nested content wins
            // for any field both supply.
            updateWithContentInfo(versionJson, server);

            JSONObject contentJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(versionJson, "content"));
            updateWithContentInfo(contentJson, server);
        }
    }

    public void updateWithContentInfo(
            JSONObject json,
            String server)
    {
        if (json != null)
        {
            // Title and message are only set when present, keeping values from an earlier pass.
            String title = JsonUtils.getStringOrNull(json, "title");
            if (title != null)
                setTitle(title);

            String message = JsonUtils.getStringOrNull(json, "message");
            if (message != null)
                setComment(message);

            JSONObject authorJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "by"));
            if (authorJson != null)
                author = new RemoteUser(authorJson);

            JSONObject metadataJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "metadata"));
            if (metadataJson != null)
            {
                setContentType(JsonUtils.getString(metadataJson, "mediaType"));
                // When metadata is present its comment replaces whatever the message key set.
                setComment(JsonUtils.getString(metadataJson, "comment"));
            }

            JSONObject extensionsJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "extensions"));
            if (extensionsJson != null)
            {
                // File size is taken whenever extensions exist; the extensions media type is used
                // only if metadata gave none.
                fileSize = JsonUtils.getLong(extensionsJson, "fileSize");
                if (StringUtils.isBlank(getContentType()))
                    setContentType(JsonUtils.getString(extensionsJson, "mediaType"));
            }

            JSONObject linksJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "_links"));
            if (linksJson != null)
            {
                String downloadLink = JsonUtils.getStringOrNull(linksJson, "download");
                if (downloadLink != null)
                    setUrl(CliUtils.concatenateUrlSegments(server, downloadLink));
            }
        }
    }

    public void appendCsv(
            StringBuilder builder)
    {
        // Format 1 omits the version number column.
        appendCsv(builder, 1, new DateFormatHelper());
    }

    public static void appendCsvHeader(
            StringBuilder builder,
            int outputFormat)
    {
        // Seven columns are always written, plus Version Number above format 2, for eight;
        // appendCsvEmpty uses the same counts.
        if (outputFormat > 2)
            builder.append("\"Version Number\",");
        builder.append("\"File Name\",\"File Size\",\"Content Type\",\"Comment\",\"Creator\",\"Created\",\"Url\"");
    }

    public static void appendCsvHeaderWithContainer(
            StringBuilder builder)
    {
        builder.append("\"Space\",\"Content Title\",\"Content Id\",\"Attachment Title\",\"Attachment Id\",");
        // Uses 999 so the version number column is included, matching appendCsvWithContainer.
        appendCsvHeader(builder, 999);
    }

    public void appendCsv(
            StringBuilder builder,
            int outputFormat,
            DateFormatHelper dateFormatHelper)
    {
        // Column order must match appendCsvHeader; the number is written as 0 when unknown.
        if (outputFormat > 2)
            CliUtils.appendDoubleQuoteStringWithComma(builder, getNumber());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getFileSize());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getContentType());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getComment());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getAuthor() == null ? "" : getAuthor().getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(builder, getUrl());
    }

    public void appendCsvWithContainer(
            StringBuilder builder,
            DateFormatHelper dateFormatHelper)
    {
        // Requires the attachment back-reference with a space and a container.
        CliUtils.appendDoubleQuoteStringWithComma(builder, attachment.getSpace().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, attachment.getContainer().getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(builder, attachment.getContainer().getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, attachment.getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(builder, attachment.getAttachmentId());
        appendCsv(builder, 999, dateFormatHelper);
    }

    public static void appendCsvEmpty(
            StringBuilder builder,
            int outputFormat)
    {
        // 8 or 7 empty fields match the column counts of appendCsvHeader for the same format.
        CliUtils.appendEmptyFields(builder, (outputFormat > 2 ? 8 : 7));
    }

    public void appendFormattedOutput(
            StringBuilder builder)
    {
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(
            String title)
    {
        this.title = title;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(
            String comment)
    {
        this.comment = comment;
    }

    public Integer getNumber()
    {
        // A missing number reads as 0.
        return (number != null ? number : 0);
    }

    public void setNumber(
            Integer number)
    {
        this.number = number;
    }

    public Long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(
            Long fileSize)
    {
        this.fileSize = fileSize;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(
            String contentType)
    {
        this.contentType = contentType;
    }

    // Original format: yyyy-MM-dd'T'HH:mm:ss.SSSZ
    public String getCreated()
    {
        return created;
    }

    public String getCreated(
            DateFormatHelper dateFormatHelper)
    {
        return dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    /**
     * Tries the RFC 822 offset pattern (such as +0000) first, then the ISO 8601 pattern (such as Z
     * or +00:00), and throws a ClientException if neither parses.
     */
    public Calendar getCreatedAsCalendar()
            throws CliClient.ClientException
    {
        try
        {
            return DateFormatHelper.getCalendar(getCreated(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        }
        catch (ParseException e)
        {
            try
            {
                return DateFormatHelper.getCalendar(getCreated(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX"));
            }
            catch (ParseException exception)
            {
                throw new CliClient.ClientException("Unexpected error parsing date field " + CliUtils.quoteString(getCreated()));
            }
        }
    }

    public void setCreated(
            String created)
    {
        this.created = created;
    }

    /**
     * The time is placed in the default time zone and formatted with the same pattern that
     * getCreatedAsCalendar tries first.
     */
    public void setCreated(
            long milliseconds)
    {
        Calendar created = Calendar.getInstance();
        created.setTimeInMillis(milliseconds);
        this.setCreated(DateFormatHelper.getCalendarAsString(created, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")));
    }

    public RemoteUser getAuthor()
    {
        return author;
    }

    public void setAuthor(
            RemoteUser author)
    {
        this.author = author;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(
            String url)
    {
        this.url = url;
    }

    public RemoteAttachment getAttachment()
    {
        return attachment;
    }

    public void setAttachment(
            RemoteAttachment attachment)
    {
        this.attachment = attachment;
    }
}
