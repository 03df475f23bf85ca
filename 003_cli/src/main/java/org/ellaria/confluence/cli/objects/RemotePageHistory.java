/*
 * Records one history entry of a page from JSON, where the modification time is stored as epoch
 * milliseconds. addCsv writes the seven columns named in getCsvHeader, in the same order. The
 * timestamp is turned into a Calendar, then into a JSON-style date string, and finally formatted
 * by the DateFormatHelper.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Calendar;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;

public class RemotePageHistory
{
  protected RemotePage page;
  protected Long id;
  protected String modifier;
  protected Long modified;
  protected Integer version;

  public RemotePageHistory(final RemotePage page, final JSONObject json)
  {
    this.page = page;
    this.id = JsonUtils.getLong(json, "id");
    this.modified = JsonUtils.getLong(json, "modified");
    this.modifier = JsonUtils.getString(json, "modifier");
    this.version = JsonUtils.getInteger(json, "version");
  }

  public static String getCsvHeader()
  {
    // Keep this in step with addCsv: Space, Title, Page Id, History Id, Modifier, Modified and
    // Version.
    return "\"Space\",\"Title\",\"Page Id\",\"History Id\",\"Modifier\",\"Modified\",\"Version\"";
  }

  public void addCsv(final StringBuilder csv, final DateFormatHelper dateFormatHelper)
  {
    // The page and its space must be set, since their keys and titles are read without null
    // checks.
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.page.getSpace().getKey());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.page.getTitle());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.page.getId());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getId());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getModifier());
    CliUtils.appendDoubleQuoteStringWithComma(csv, this.getModified(dateFormatHelper));
    CliUtils.appendDoubleQuoteString(csv, this.getVersion());
  }

  public RemotePage getPage()
  {
    return this.page;
  }

  public void setPage(final RemotePage page)
  {
    this.page = page;
  }

  public Long getId()
  {
    return this.id;
  }

  public void setId(final Long id)
  {
    this.id = id;
  }

  public String getModifier()
  {
    return this.modifier;
  }

  public void setModifier(final String modifier)
  {
    this.modifier = modifier;
  }

  public Long getModified()
  {
    return this.modified;
  }

  /**
   * Converting the milliseconds to a JSON date string first lets the same helper format this value
   * as it formats dates read from JSON.
   */
  public String getModified(final DateFormatHelper dateFormatHelper)
  {
    return dateFormatHelper.getJsonDateAsString(this.getModifiedAsJsonDate(), true);
  }

  public String getModifiedAsJsonDate()
  {
    // With the default time zone set to UTC, for example, 0 milliseconds gives
    // "1970-01-01T00:00:00.000+0000".
    return CliUtils.getCalendarAsString(this.getModifiedAsCalendar(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  }

  public Calendar getModifiedAsCalendar()
  {
    // Calendar.getInstance uses the default time zone and locale. The modified value must be
    // non-null, because it is unboxed to a long.
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(this.modified);
    return calendar;
  }

  public void setModified(final Long modified)
  {
    this.modified = modified;
  }

  public Integer getVersion()
  {
    return this.version;
  }

  public void setVersion(final Integer version)
  {
    this.version = version;
  }

}
