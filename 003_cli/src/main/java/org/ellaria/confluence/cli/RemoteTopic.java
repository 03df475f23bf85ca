/*
 * Holds a topic from a REST JSON response, adding url, featured, watching and question-count
 * fields to the superclass entity, and renders it as a CSV row or as labelled text. It also builds
 * the relative request paths under "/topic" for lookup, search and watches. The JSON constructor
 * lets the superclass read its part first and then reads the three extra keys.
 */
package org.ellaria.confluence.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Defines a topic
 */
public class RemoteTopic extends RemoteEntity
{
  protected String url = "";
  protected boolean featured = false;
  protected boolean isWatching = false;
  /**
   * The JSON constructor does not read this, so it stays 0 unless setQuestionsCount is called; it
   * appears in the CSV row but not in the formatted text.
   */
  protected long questionsCount = 0;

  RemoteTopic(final long i, final String n, final String description)
  {
    super(i, n, description);
  }

  RemoteTopic(final JSONObject json) throws AbstractRemoteClient.RemoteRestException
  {
    super(json);
    setUrl(CliUtils.getString(json, "url"));
    setFeatured(CliUtils.getBoolean(json, "featured"));
    setWatching(CliUtils.getBoolean(json, "isWatching"));
  }

  public static String getCsvHeader()
  {
    return "\"Name\",\"Id\",\"Description\",\"Featured\",\"Watching\",\"Number of Questions\"";
  }

  /**
   * Column order must match getCsvHeader: name, id, description, featured, watching, question
   * count. Only the last field omits the comma before the newline.
   */
  public void addCsv(final StringBuilder b)
  {
    CliUtils.appendDoubleQuoteStringWithComma(b, name);
    CliUtils.appendDoubleQuoteStringWithComma(b, id);
    CliUtils.appendDoubleQuoteStringWithComma(b, description);
    CliUtils.appendDoubleQuoteStringWithComma(b, featured);
    CliUtils.appendDoubleQuoteStringWithComma(b, isWatching);
    CliUtils.appendDoubleQuoteString(b, questionsCount);
    b.append('\n');
  }

  public String getFormattedOutput()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append('\n').append(CliUtils.prettyOutput("Name", name));
    sb.append('\n').append(CliUtils.prettyOutput("Id", id));
    sb.append('\n').append(CliUtils.prettyOutput("Description", description));
    sb.append('\n').append(CliUtils.prettyOutput("Featured", featured));
    sb.append('\n').append(CliUtils.prettyOutput("Watching", isWatching));
    sb.append('\n');
    return sb.toString();
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(final String u)
  {
    url = u;
  }

  public boolean isFeatured()
  {
    return featured;
  }

  public void setFeatured(boolean f)
  {
    featured = f;
  }

  public boolean isWatching()
  {
    return isWatching;
  }

  public void setWatching(boolean isw)
  {
    isWatching = isw;
  }

  public long getQuestionsCount()
  {
    return questionsCount;
  }

  public void setQuestionsCount(long q)
  {
    questionsCount = q;
  }

  public static String getRequestBase()
  {
    return "/topic";
  }

  /**
   * For id 7 this gives "/topic/7", which getRequestForWatch extends to "/topic/7/watches".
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
}
