/*
 * Holds one version entry of a content item, built from a JSON object, and writes it out either as
 * a CSV row or as labelled lines. The constructor reads the version number, timestamp, modifying
 * user, minor-edit flag and message, plus the stored body text when the JSON carries one.
 * appendCsvHeader and appendCsv must emit the same columns in the same order, and both add the
 * Source column only when outputFormat is above 1. userMatch lets callers filter entries by the
 * modifying user.
 */
package org.ellaria.confluence.cli.objects;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.AbstractEntity;

@SuppressWarnings("serial")
public class RemoteContentHistory extends AbstractEntity
{
  protected RemoteContent remoteContent;
  protected RemoteUser modifier;
  protected String modified;
  protected Integer version;
  protected boolean minorEdit;
  protected String message;
  protected String source;

  public RemoteContentHistory(final RemoteContent remoteContent, final JSONObject json)
  {
    this.remoteContent = remoteContent;
    this.version = JsonUtils.getInteger(json, "number");
    this.modified = JsonUtils.getString(json, "when");
    this.modifier = new RemoteUser(JsonUtils.getJson(json, "by"));
    this.minorEdit = JsonUtils.getBoolean(json, "minorEdit");
    this.message = JsonUtils.getString(json, "message");
    // The nested content body is fetched as a string and parsed again into a JSON object before
    // its storage value is read as the source text.
    final JSONObject contentBody = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "content", "body"));
    this.source = JsonUtils.getStringOrNull(contentBody, "storage", "value");
  }

  /**
   * The columns follow the content identifier columns. For example, outputFormat 1 ends at
   * Message, while 2 or more also adds Source; appendCsv must use the same threshold.
   */
  public static void appendCsvHeader(final StringBuilder buf, final int outputFormat)
  {
    RemoteContent.appendContentIdentifierCsvHeader(buf);
    buf.append(",\"Version\",\"Modified\",\"Modifier\",\"Modifier Key\",\"Modifier Display Name\",\"Minor Edit\",\"Message\"");
    if (outputFormat > 1) {
      buf
          .append(",\"Source\"");
    }
  }

  /**
   * Each value except the last carries its own trailing comma. Message is written without one, so
   * the comma before Source is added only when that column is present, which keeps each row
   * aligned with its header.
   */
  public void appendCsv(final StringBuilder buf, final int outputFormat, final DateFormatHelper dateFormatHelper)
  {
    remoteContent.appendContentIdentifierCsv(buf);
    buf.append(',');
    CliUtils.appendDoubleQuoteStringWithComma(buf, this.getVersion());
    CliUtils.appendDoubleQuoteStringWithComma(buf, this.getModified(dateFormatHelper));
    CliUtils.appendDoubleQuoteStringWithComma(buf, this.getModifierAsString());
    CliUtils.appendDoubleQuoteStringWithComma(buf, this.getModifier().getUserKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, this.getModifier().getDisplayName());
    CliUtils.appendDoubleQuoteStringWithComma(buf, this.isMinorEdit());
    CliUtils.appendDoubleQuoteString(buf, this.getMessage());
    if (outputFormat > 1) {
      buf.append(',');
      CliUtils.appendDoubleQuoteString(buf, this.getSource());
    }
  }

  @Override
  public void appendCsv(final StringBuilder buf)
  {
    // 999 is above 1, so this form always includes the Source column and uses a default date
    // helper.
    appendCsv(buf, 999, new DateFormatHelper());
  }

  public void appendFormattedOutput(final StringBuilder buf, final DateFormatHelper dateFormatHelper)
  {
    remoteContent.appendContentIdentifierFormattedOutput(buf);
    PrettyUtils.appendLine(buf, "Version", this.getVersion());
    PrettyUtils.appendLine(buf, "Modified", this.getModified(dateFormatHelper));
    PrettyUtils.appendLine(buf, "Modifier", this.getModifierAsString());
    PrettyUtils.appendLine(buf, "Modifier key", this.getModifier().getUserKey());
    PrettyUtils.appendLine(buf, "Modifier display name", this.getModifier().getDisplayName());
    PrettyUtils.appendLine(buf, "Minor Edit", this.isMinorEdit());
    PrettyUtils.appendLine(buf, "Message", this.getMessage());
    PrettyUtils.appendLineNotBlank(buf, "Content source", this.getSource());
  }

  @Override
  public void appendFormattedOutput(final StringBuilder buf)
  {
    appendFormattedOutput(buf, new DateFormatHelper());
  }

  /**
   * A null pattern accepts every entry. Otherwise the pattern must match the whole of the name,
   * the user key or the display name, because matches() is used rather than find(). For example,
   * "jo.*" accepts a name of "john", but "oh" does not.
   */
  public boolean userMatch(final Pattern matcher)
  {
    return matcher == null
        || matcher.matcher(this.getModifierAsString()).matches()
        || matcher.matcher(this.getModifier().getUserKey()).matches()
        || matcher.matcher(this.getModifier().getDisplayName()).matches();
  }

  /**
   * @return the remoteContent
   */
  public RemoteContent getRemoteContent()
  {
    return this.remoteContent;
  }

  /**
   * @param remoteContent the remoteContent to set
   */
  public void setRemoteContent(final RemoteContent remoteContent)
  {
    this.remoteContent = remoteContent;

  }

  /**
   * @return the modifier
   */
  public RemoteUser getModifier()
  {
    return this.modifier;
  }

  /**
   * @return the modifier name
   */
  public String getModifierAsString()
  {
    // The CSV row, the formatted output and userMatch all read the modifier name through this
    // method.
    return this.modifier.getName();
  }

  /**
   * @param modifier the modifier to set
   */
  public void setModifier(final RemoteUser modifier)
  {
    this.modifier = modifier;
  }

  public String getModified()
  {
    return this.modified;
  }

  public String getModified(final DateFormatHelper dateFormatHelper)
  {
    return dateFormatHelper.getJsonDateAsString(this.modified, true);
  }

  public void setModified(final String modified)
  {
    this.modified = modified;
  }

  /**
   * @return the version
   */
  public Integer getVersion()
  {
    return this.version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(final Integer version)
  {
    this.version = version;
  }

  /**
   * @return the minorEdit
   */
  public boolean isMinorEdit()
  {
    return this.minorEdit;
  }

  /**
   * @param minorEdit the minorEdit to set
   */
  public void setMinorEdit(final boolean minorEdit)
  {
    this.minorEdit = minorEdit;
  }

  /**
   * @return the message
   */
  public String getMessage()
  {
    return this.message;
  }

  /**
   * @param message the message to set
   */
  public void setMessage(final String message)
  {
    this.message = message;
  }

  public String getSource()
  {
    return this.source;
  }

  public void setSource(final String source)
  {
    this.source = source;
  }
}
