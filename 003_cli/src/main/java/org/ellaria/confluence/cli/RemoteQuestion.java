/*
 * Holds a question read from a REST JSON response, renders it as CSV or as labelled text, and
 * builds the relative request paths for question, search and watch calls. The JSON constructor
 * reads "id", "title" and "body", storing the body as content. The CSV form writes only id and
 * title to match getCsvHeader, while the formatted text also shows the content.
 */
package org.ellaria.confluence.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Defines a question
 */
public class RemoteQuestion extends RemoteSimpleEntity
{
  protected String title = "";
  protected String content = "";

  RemoteQuestion(final long i)
  {
    super(i);
  }

  /**
   * Typical JSON parsing constructor
   */
  RemoteQuestion(final JSONObject json) throws AbstractRemoteClient.RemoteRestException
  {
    super(CliUtils.getLong(json, "id"));
    setTitle(CliUtils.getString(json, "title"));
    setContent(CliUtils.getString(json, "body"));
  }

  public static String getCsvHeader()
  {
    return "\"Id\",\"Title\"";
  }

  /**
   * Writes id and then title, the last without a trailing comma, and ends the row with a newline
   * so rows stack under the header.
   */
  public void addCsv(final StringBuilder b)
  {
    CliUtils.appendDoubleQuoteStringWithComma(b, id);
    CliUtils.appendDoubleQuoteString(b, title);
    b.append('\n');
  }

  public String getFormattedOutput()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append('\n').append(CliUtils.prettyOutput("Id", id));
    sb.append('\n').append(CliUtils.prettyOutput("Title", title));
    sb.append('\n').append(CliUtils.prettyOutput("Content", content));
    sb.append('\n');
    return sb.toString();
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(final String t)
  {
    title = t;
  }

  public String getContent()
  {
    return content;
  }

  public void setContent(final String c)
  {
    content = c;
  }

  public static String getRequestBase()
  {
    return "/questions";
  }

  /**
   * For id 42 this gives "/questions/42", and getRequestForWatch(42) appends "/watches" to give
   * "/questions/42/watches".
   */
  public static String getRequest(final long id)
  {
    return getRequestBase() + '/' + Long.toString(id);
  }

  public static String getRequestForSearch()
  {
    return getRequestBase() + "/search";
  }

  public static String getRequestForWatch(final long id)
  {
    return getRequest(id) + "/watches";
  }

  public static String getRequestForWatchAll()
  {
    return getRequestBase() + "/watches";
  }
}
