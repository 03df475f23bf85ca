/*
 * A page-specific content type that also reads a position value and writes page-list CSV rows. The
 * column set grows with outputFormat, and appendCsvHeader and addCsvForPageList must apply the
 * same thresholds so that rows line up with the header.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;

@SuppressWarnings("serial")
public class RemotePage extends RemoteContent
{
  public RemotePage(final ContentIdentifier cid)
  {
    super(cid);
  }

  public RemotePage(final JSONObject json)
  {
    super(json);
    // The position comes from "extensions.position" as a string and is converted by
    // CliUtils.getInteger, with null passed as its second argument.
    this.position = CliUtils.getInteger(JsonUtils.getStringOrNull(json, "extensions", "position"), null);
  }

  /**
   * Above 2, a Space column is put in front. At 998 and above, Labels and Position are added, and
   * exactly 999 also adds Content. For example, 998 gives 12 columns and 999 gives 13.
   */
  public static void appendCsvHeader(final StringBuilder buf, final int outputFormat)
  {
    if (outputFormat > 2) {
      buf
        .append("\"Space\",");
    }
    buf
        .append("\"Title\",\"Id\",\"Parent id\",\"Author\",\"Created\",\"Modifier\",\"Modified\",\"Version\",\"Url\"");
    if (outputFormat >= 998) {
      buf.append(",\"Labels\",\"Position\"");
      if (outputFormat == 999) {
        buf.append(",\"Content\"");
      }
    }
  }

  /**
   * The thresholds here mirror appendCsvHeader. Unlike the header, each row ends with a newline.
   */
  public void addCsvForPageList(final StringBuilder csv, final int outputFormat, final DateFormatHelper dateFormatHelper)
  {
    if (outputFormat > 2) {
      CliUtils.appendDoubleQuoteStringWithComma(csv, this.getSpace().getKey());
    }
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getTitle());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getIdString());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getParentIdString());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getCreatorAsString());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getCreated(dateFormatHelper));
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getModifierAsString());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getModified(dateFormatHelper));
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getVersion().getNumber());
    CliUtils.appendDoubleQuoteString(csv, this.getUrl());
    if (outputFormat >= 998) {
      csv.append(',');
      CliUtils.appendDoubleQuoteStringWithComma(csv, this.getLabelSetAsString());
      CliUtils.appendDoubleQuoteString(csv, this.getPosition());
      if (outputFormat == 999) {
        csv.append(',');
        CliUtils.appendDoubleQuoteString(csv, this.getContent());
      }
    }
    csv.append('\n');
  }

  @Override
  public RemotePage getParent() throws CliClient.ClientException
  {
    // Returns null when the parent is some other kind of content; super.getParent() is called
    // twice, once for the check and once for the cast.
    return super.getParent() instanceof RemotePage ? (RemotePage) super.getParent() : null;
  }
}
