package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteShortcut;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.requesthelpers.ShortcutRequestHelper;

public class ShortcutHelper extends ConfluenceHelper
{

  // ------------------------------------------------------------------------
  // Constructor.
  // ------------------------------------------------------------------------

  public ShortcutHelper(ConfluenceClient client)
  {
    super(client);
  }

  // ------------------------------------------------------------------------
  // Helper methods.
  // ------------------------------------------------------------------------

  public ShortcutRequestHelper getShortcutRequestHelper()
  {
    return new ShortcutRequestHelper(client);
  }
  
  public RemoteShortcut.CATEGORY getCategoryFromParameters()
  {
    RemoteShortcut.CATEGORY category = null;
    // Setting both options or neither gives null, which callers treat as both categories, main
    // first and then quick.
    if(client.hasOption("main") && !client.hasOption("quick"))
    {
      category = RemoteShortcut.CATEGORY.MAIN;
    }
    else if(!client.hasOption("main") && client.hasOption("quick"))
    {
      category = RemoteShortcut.CATEGORY.QUICK;
    }
    return category;
  }

  // ------------------------------------------------------------------------
  // Add and remove content methods.
  // ------------------------------------------------------------------------
  
  /**
   * Adds a quick shortcut. Shortcuts with category main are not managed here.
   * 
   * @param cid the ContentIdentifier
   * @param name the name
   * @param url the url
   * @return the status message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String addShortcut(ContentIdentifier cid, String name, String url)
      throws ClientException, RemoteRestException
  {
    client.getContentHelper().validateSpace(cid);
    JSONObject json = new JSONObject();
    json.put("spaceKey", cid.getSpace());
    // An explicit id takes precedence; in that case no resource type is sent and the url argument
    // is ignored.
    if(cid.getId() != null)
    {
      json.put("resourceId", cid.getId());  
    }
    else if(cid.representsPage())
    {
      // For a page, the existing page is fetched so its id and type can be sent; this fails if the
      // page does not exist.
      RemoteContent page = client.getPageHelper().getExistingPage(cid);
      json.put("resourceId", page.getIdString());
      json.put("resourceType", page.getType().toString());
    }
    else
    {
      // A URL link is only used when the identifier names neither an id nor a page.
      json.put("url", url);
    }
    if(StringUtils.isNotBlank(name))
    {
      json.put("customTitle", name);
    }
    ShortcutRequestHelper helper = getShortcutRequestHelper();
    helper.setRequestType(RequestType.POST);
    helper.setPostData(json);
    helper.makeStandardRequest("/link");
    JSONObject json2 = helper.getResponseJsonLegacy();
    // The new shortcut is always recorded as quick, since this request only creates quick
    // shortcuts.
    RemoteShortcut shortcut = new RemoteShortcut(cid.getSpace(), RemoteShortcut.CATEGORY.QUICK, json2);
    String shortcutName = shortcut.getName();
    // When no title is set, the URL is used in the message, while the replace map keeps the
    // possibly blank name.
    if(StringUtils.isBlank(shortcutName))
    {
      shortcutName = shortcut.getUrl();
    }
    client.getReplaceMap().put("shortcut", shortcut.getName());
    client.getReplaceMap().put("shortcutId", shortcut.getIdString());
    client.getReplaceMap().put("shortcutUrl", shortcut.getUrl());
    return "Shortcut " + CliUtils.quoteString(shortcutName) + " added with id " + shortcut.getIdString() +
      " and linking to " + shortcut.getUrl() + ".";
  }
  
  /**
   * Removes a quick shortcut. Shortcuts with category main are not managed here.
   * 
   * @param space the name of the space
   * @param name the name of the shortcut; may be @all
   * @param id the id of the shortcut; may be null
   * @param doContinue true to continue on error, false otherwise
   * @return the status message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String removeShortcut(String space, String name, Long id, boolean doContinue)
      throws ClientException, RemoteRestException
  {
    RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
    String message;
    if("@all".equalsIgnoreCase(name))
    {
      // @all only collects quick shortcuts, so main shortcuts are never removed and the count
      // reflects quick entries only.
      List<RemoteShortcut> list = getShortcutListByCategory(remoteSpace, RemoteShortcut.CATEGORY.QUICK, Integer.MAX_VALUE, null);
      for(RemoteShortcut entry : list)
      {
        message = removeShortcut(remoteSpace, entry);
        client.getOut().println(message);
      }
      message = list.size() + " shortcuts removed. Note that shortcuts with category main cannot be removed.";
    }
    else
    {
      // With continue on, a missing shortcut gives an "Ignore" message instead of an exception.
      RemoteShortcut shortcut = getShortcut(remoteSpace, name, id, !doContinue);
      if(shortcut == null)
      {
        message = getNotFoundMessage(name) + " Ignore.";
      }
      else
      {
        // Lookup searches both categories, so a main shortcut found by name is rejected here
        // instead of being deleted.
        if(shortcut.getCategory() != RemoteShortcut.CATEGORY.QUICK)
        {
          throw new ClientException("Shortcuts with category main cannot be removed.");
        }
        message = removeShortcut(remoteSpace, shortcut);
      }
    }
    return message;
  }
  
  public String removeShortcut(RemoteSpace remoteSpace, RemoteShortcut shortcut) 
      throws ClientException, RemoteRestException
  {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("spaceKey", remoteSpace.getKey());
    ShortcutRequestHelper helper = getShortcutRequestHelper();
    helper.setRequestType(RequestType.DELETE);
    helper.setParameters(parameters);
    helper.makeStandardRequest("/link/" + shortcut.getIdString());
    return "Shortcut " + CliUtils.quoteString(shortcut.getName()) + " removed.";
  }
  
  /**
   * Shows or hides a main shortcut. Shortcuts with category quick are not managed here.
   * 
   * @param space the name of the space
   * @param name the name of the shortcut
   * @param id the id of the shortcut; may be null
   * @param doContinue true to continue on error, false otherwise
   * @param show true to show, false to hide
   * @return the status message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String showHideShortcut(String space, String name, Long id, boolean doContinue, boolean show)
      throws ClientException, RemoteRestException
  {
    RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
    String message;
    
    if("@all".equalsIgnoreCase(name))
    {
      // @all only collects main shortcuts, the mirror of removal, because show and hide apply only
      // to that category.
      List<RemoteShortcut> list = getShortcutListByCategory(remoteSpace, RemoteShortcut.CATEGORY.MAIN, Integer.MAX_VALUE, null);
      for(RemoteShortcut entry : list)
      {
        message = showHideShortcut(remoteSpace, entry, show);
        client.getOut().println(message);
      }
      message = list.size() + " shortcuts " + (show ? "shown" : "hidden") + ". Note that shortcuts with category quick cannot be shown or hidden.";
    }
    else
    {
      RemoteShortcut shortcut = getShortcut(remoteSpace, name, id, !doContinue);
      if(shortcut == null)
      {
        message = getNotFoundMessage(name) + " Ignore.";
      }
      else
      {
        // A quick shortcut found by name is rejected here because the lookup searches both
        // categories.
        if(shortcut.getCategory() != RemoteShortcut.CATEGORY.MAIN)
        {
          throw new ClientException("Shortcuts with category quick cannot be shown or hidden.");
        }
        message = showHideShortcut(remoteSpace, shortcut, show);
      }
    }
    return message;
  }
  
  public String showHideShortcut(RemoteSpace remoteSpace, RemoteShortcut shortcut, boolean show) 
      throws ClientException, RemoteRestException
  {
    JSONObject json = new JSONObject();
    json.put("spaceKey", remoteSpace.getKey());
    ShortcutRequestHelper helper = getShortcutRequestHelper();
    helper.setRequestType(RequestType.POST);
    helper.setPostData(json);
    helper.makeStandardRequest("/link/" + shortcut.getIdString() + (show ? "/show" : "/hide"));
    return "Shortcut " + CliUtils.quoteString(shortcut.getName()) + (show ? " shown." : " hidden.");
  }
  
  /**
   * Moves a shortcut either to the first position or after some other shortcut.
   * 
   * @param space the name of the space
   * @param name the name of the shortcut to move
   * @param position the position: other shortcut name, @first (for first position), @last (for last position, same as empty)
   * @param doContinue true to continue on error, false otherwise
   * @return the status message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String moveShortcut(String space, String name, String position, boolean doContinue)
    throws ClientException, RemoteRestException
  {
    RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
    RemoteShortcut shortcut = getShortcut(remoteSpace, name, null, !doContinue);
    String message = null;
    if(shortcut == null)
    {
      message = getNotFoundMessage(name) + " Ignore.";
    }
    else
    {
      RemoteShortcut reference = null;
      // A blank position is treated as @last; only @first leaves the reference null on purpose.
      if(!"@first".equalsIgnoreCase(position))
      {
        if(StringUtils.isBlank(position))
        {
          position = "@last";
        }
        if(position.equalsIgnoreCase("@last"))
        {
          // @last resolves to the final shortcut of the same category as the one being moved, and
          // the move is then expressed as "after" that shortcut.
          List<RemoteShortcut> list = getShortcutListByCategory(remoteSpace, shortcut.getCategory(), Integer.MAX_VALUE, null);
          // With an empty list the reference stays null, which the move request turns into a move
          // to the first position.
          if(list.size() != 0)
          {
            reference = list.get(list.size() - 1);
          }
        }
        else
        {
          // A named reference is looked up across both categories, so it is not required to share
          // the moved shortcut's category.
          reference = getShortcut(remoteSpace, position, null, !doContinue);
          if(reference == null)
          {
            message = getNotFoundMessage(position) + " Ignore.";
          }
        }
      }
      // A message set here means the reference was not found with continue on, so no move request
      // is sent.
      if(message == null)
      {
        moveShortcut(remoteSpace, shortcut, reference);
        message = "Shortcut " + CliUtils.quoteString(name) + " moved.";
      }
    }
    return message;
  }
  
  protected void moveShortcut(RemoteSpace space, RemoteShortcut shortcut, RemoteShortcut reference) 
      throws ClientException, RemoteRestException
  {
    JSONObject json = new JSONObject();
    json.put("spaceKey", space.getKey());
    // A null reference always means first position; "position" and "after" are never sent
    // together.
    if(reference == null)
    {
      json.put("position", "First");
    }
    else
    {
      json.put("after", reference.getIdString());
    }
    ShortcutRequestHelper helper = getShortcutRequestHelper();
    helper.setRequestType(RequestType.POST);
    helper.setPostData(json);
    helper.makeStandardRequest("/link/" + shortcut.getIdString() + "/move");
  }

  // ------------------------------------------------------------------------
  // Get content methods.
  // ------------------------------------------------------------------------

  /**
   * Gets detailed information about a shortcut
   * 
   * @param space the name of the space
   * @param name the name; may be null, in this case the id is used
   * @param id the id; may be null, in this case the name is used; must be unique
   * @return the status message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String getShortcut(String space, String name, Long id)
    throws ClientException, RemoteRestException
  {
    RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
    RemoteShortcut shortcut = getShortcut(remoteSpace, name, id, true);
    // throwError is true here, so the shortcut is never null when formatted.
    return client.standardFinishNew("Shortcut information", shortcut.getFormattedOutput());
  }
  
  /**
   * Gets a remote shortcut
   * 
   * @param remoteSpace the space of the shortcut
   * @param name the name; may be null, in this case the id is used
   * @param id the id; may be null, in this case the name is used; must be unique
   * @param throwError true to throw an error if not found, false otherwise
   * @return the remote shortcut, or null if not found and throwError is false
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public RemoteShortcut getShortcut(RemoteSpace remoteSpace, String name, Long id, boolean throwError)
    throws ClientException, RemoteRestException
  {
    // When no name is given the id is turned into its string form and searched through the same
    // name-or-id lookup; with both null this produces the text "null".
    if(name == null)
    {
      name = Long.toString(id);
    }
    // The lookup loads every shortcut of both categories on each call, so each name resolution
    // costs two list requests.
    RemoteShortcut shortcut = RemoteShortcut.findByNameOrId(name, getShortcutList(remoteSpace, Integer.MAX_VALUE, null));
    if(shortcut == null && throwError)
    {
      throw new ClientException(getNotFoundMessage(name));
    }
    return shortcut;
  }
  
  protected String getNotFoundMessage(String name)
  {
    return "Shortcut " + CliUtils.quoteString(name) + " was not found.";
  }
  
  /**
   * Shows a list of shortcuts in CSV form
   * 
   * @param space the space key
   * @param category the category, null to select shortcuts with category main first then quick
   * @param limit the maximum number of shortcuts to get; Integer.MAX_VALUE for unlimited
   * @param pattern the Pattern to filter by name or URL, null for no filter
   * @return status message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String getShortcutList(String space, RemoteShortcut.CATEGORY category, int limit, Pattern pattern)
    throws ClientException, RemoteRestException
  {
    RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
    List<RemoteShortcut> list = (category == null) ? getShortcutList(remoteSpace, limit, pattern) : 
      getShortcutListByCategory(remoteSpace, category, limit, pattern);
    StringBuilder builder = new StringBuilder();
    // The CSV header is skipped when appending to an existing file, so it appears only once.
    if(!client.isExistingFileWithAppend())
    {
      RemoteShortcut.appendCsvHeader(builder);
      builder.append("\n");
    }
    if(list.size() > 0)
    {
      for(RemoteShortcut entry : list)
      {
        entry.appendCsv(builder);
        builder.append("\n");
      }
    }
    String message = list.size() + " shortcuts in list";
    return client.standardFinishNew(message, list.size() > 0, builder);
  }
  
  protected List<RemoteShortcut> getShortcutList(RemoteSpace space, int limit, Pattern pattern)
    throws ClientException, RemoteRestException
  {
    List<RemoteShortcut> list = getShortcutListByCategory(space, RemoteShortcut.CATEGORY.MAIN, limit, pattern);
    // When the main list already fills the limit, no request for quick shortcuts is made at all.
    if(list.size() < limit)
    {
      // The quick list only gets the remaining budget, so the combined size never exceeds the
      // limit; for example, a limit of 10 with 7 main shortcuts asks for at most 3 quick ones.
      list.addAll(getShortcutListByCategory(space, RemoteShortcut.CATEGORY.QUICK, limit - list.size(), pattern));
    }
    return list;
  }
  
  protected List<RemoteShortcut> getShortcutListByCategory(RemoteSpace space, RemoteShortcut.CATEGORY category, int limit, Pattern pattern)
    throws ClientException, RemoteRestException
  {
    String request = "/link/" + category.toString() + "?spaceKey=" + space.getKey();
    Map<String, String> parameters = new HashMap<String, String>();
    // Hidden shortcuts are requested too, so lookups by name or id and the @all operations also
    // see hidden entries.
    parameters.put("includeHidden", "true");
    ShortcutRequestHelper helper = getShortcutRequestHelper();
    helper.setParameters(parameters);
    helper.makeStandardRequest(request);
    List<RemoteShortcut> list = new ArrayList<RemoteShortcut>();
    for(Object object : helper.getResponseJsonArray())
    {
      // Array elements that are not JSON objects are skipped rather than treated as errors.
      if(!(object instanceof JSONObject))
        continue;
      RemoteShortcut entry = new RemoteShortcut(space.getKey(), category, (JSONObject)object);
      // A shortcut is kept if either its name or its URL matches the whole pattern, since
      // matches() requires a full match and not a substring.
      if(pattern == null || pattern.matcher(entry.getName()).matches() || pattern.matcher(entry.getUrl()).matches())
      {
        list.add(entry);
      }
      // The limit is checked after filtering, so it counts matching entries, not entries returned
      // by the server; a limit of zero or less still keeps the first match before stopping.
      if(list.size() >= limit)
        break;
    }
    return list;
  }
  
  // ------------------------------------------------------------------------
  // Run from list methods.
  // ------------------------------------------------------------------------

  /**
   * Applies the current script to each shortcut in a user specified list
   * 
   * @param space the space key
   * @param category the category, null to select shortcuts with category main first then quick
   * @param limit the maximum number of shortcuts to get; Integer.MAX_VALUE for unlimited
   * @param pattern the Pattern to filter by name or URL, null for no filter
   * @return the completion message
   * @throws ClientException on client errors
   * @throws RemoteRestException on remote Rest server errors
   */
  public String runFromShortcutList(String space, RemoteShortcut.CATEGORY category, int limit, Pattern pattern)
      throws ClientException, RemoteRestException
  {
    TrackingCounts tracking = new TrackingCounts();
    List<String> lineList = client.getRunFromLineList();
    boolean quiet = client.getJsapResult().userSpecified("quiet");
    boolean simulate = client.getJsapResult().userSpecified("simulate");
    boolean continueOnError = client.getJsapResult().userSpecified("continue");
    RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
    List<RemoteShortcut> list = (category == null) ? getShortcutList(remoteSpace, limit, pattern) : 
      getShortcutListByCategory(remoteSpace, category, limit, pattern);
    for(RemoteShortcut entry : list)
    {
      // Once any line has failed and continue was not requested, the remaining entries are skipped
      // rather than the loop being broken, so the completion message still reflects the counts
      // gathered up to the first failure.
      if(!tracking.noBad() && !continueOnError)
        continue;
      // The replace map is overwritten for each entry, so after the loop it holds the values of
      // the last shortcut processed.
      client.getReplaceMap().put("shortcut", entry.getName());
      client.getReplaceMap().put("shortcutId", entry.getIdString());
      client.getReplaceMap().put("shortcutUrl", entry.getUrl());
      for(String line : lineList)
      {
        // Replacement runs once before the action check and again after the common options are
        // added, so values introduced by updateLineWithCommon are also substituted.
        line = client.findReplace(line);
        if(client.isActionLine(line, quiet))
        {
          line = client.updateLineWithCommon(line);
          if(client.doSingleRunLine(client.findReplace(line), quiet, simulate))
          {
            tracking.addGood();
          }
          else
          {
            tracking.addBad();
          }
        }
      }
    }
    return client.getRunActionCompletionMessage(tracking, quiet);
  }
  
}
