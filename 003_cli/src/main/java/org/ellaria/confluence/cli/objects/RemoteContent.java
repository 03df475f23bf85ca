/*
 * Wraps one content item (page, blog post, comment, attachment and the like) from a REST content
 * API. The JSON constructor copies the id, type, status, space, title, creation history, version,
 * a web URL and labels into fields. Ancestors, parent, container and body storage are instead
 * built on first request from the kept JSON and cached. The same fields are written as CSV rows,
 * whose header methods must list columns in the same order, or as labeled lines. Static helpers
 * build relative REST paths under "/content", and RemotePage is tested with instanceof to change
 * some labels and lines.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

/**
 * Fields are protected so subclasses can fill or override them; the lazily cached fields
 * (ancestors, parentJson, parent, container, content) start null and are set on first use.
 */
public class RemoteContent {
  
  /**
   * Numeric form of idString; for attachments it comes from RemoteAttachment.getId, otherwise
   * NumberUtils.toLong gives 0 for null or non-numeric text, which hasId() treats as no id.
   */
  protected Long                    id;
  protected String                  idString;
  protected ContentType             type;
  protected String                  title;
  protected String                  postingDate;
  protected String                  created;
  protected RemoteUser              creator;
  protected String                  status;
  protected String                  url;
  protected Integer                 position;
  protected String                  content;
  protected RemoteVersion           version;
  protected RemoteSpace             space;
  /**
   * Package-private flag that is only read and written through its accessors in this class.
   */
  boolean                           pageUpdated;
  /**
   * Raw JSON kept after construction so ancestors and body storage can be read from it later.
   */
  protected JSONObject              json;
  protected JSONArray               ancestors;
  protected JSONObject              parentJson;
  protected JSONObject              containerJson;
  protected RemoteContent           parent;
  protected RemoteContent           container;
  /**
   * Stays null when the JSON has no metadata.labels; a TreeSet keeps labels in RemoteLabel's
   * ordering.
   */
  protected SortedSet<RemoteLabel>  labelSet;
  
  /**
   * Full JSON type values for plugin-defined types whose text cannot match an enum constant name.
   */
  public static final String  TYPE_QUESTION       = "com.atlassian.confluence.plugins.confluence-questions:question";
  public static final String  TYPE_ANSWER         = "com.atlassian.confluence.plugins.confluence-questions:answer";
  public static final String  TYPE_SPACE_CALENDAR = "com.atlassian.confluence.extra.team-calendars:space-calendars-view-content-type";

  public static enum ContentType {
    PAGE,
    BLOGPOST,
    SPACE,
    USER,
    COMMENT,
    ATTACHMENT,
    QUESTION,
    ANSWER,
    SPACE_CALENDAR;
    
    /**
     * Maps a JSON type value to a constant, or null if nothing matches, in which case setType
     * leaves type null.
     */
    public static ContentType toType(String string)  {
      if(string == null)
        return null;
      
      // Matches plain names without regard to case, e.g. "blogpost" becomes BLOGPOST; valueOf
      // throws for unknown names, so the catch passes on to the full plugin strings below.
      try { 
        return valueOf(string.toUpperCase());
      } catch(Exception x) { 
        // fall thru 
      }
       
      if(string.equals(TYPE_QUESTION))
        return QUESTION;
      
      if(string.equals(TYPE_ANSWER))
        return ANSWER;
      
      if(string.equals(TYPE_SPACE_CALENDAR))
        return SPACE_CALENDAR;
      
      return null;       
     
    }  
    
    /**
     * Lower-case name, e.g. SPACE_CALENDAR gives "space_calendar"; used in the CSV type column and
     * in the descendant request path.
     */
    public String toString() {
      return super.toString().toLowerCase();
    }

    /**
     * Inverse of toType: plugin types give their full JSON string, others their lower-case name,
     * so toType(t.toStringForJson()) returns t for every constant.
     */
    public String toStringForJson() { 
      switch(this) {
        case QUESTION :
          return TYPE_QUESTION;
        case ANSWER :
          return TYPE_ANSWER;
        case SPACE_CALENDAR :
          return TYPE_SPACE_CALENDAR;
        default :
          break;

      }
      return super.toString().toLowerCase();
    }
  }

  /**
   * Leaves every field null, including json and url.
   */
  public RemoteContent() { }

  /**
   * Builds only the identifying fields from a ContentIdentifier; json, url, status and version are
   * not set.
   */
  public RemoteContent(ContentIdentifier cid) {
    this.id    = cid.getId();
    this.title = cid.getTitle();
    this.space = cid.getRemoteSpace();
    this.postingDate = cid.getPostingDate();
    this.type = cid.getType();
  }

  public RemoteContent(JSONObject json) {
    this.json = json;
    // Type is set first because the id parse below depends on whether this is an attachment.
    setType(JsonUtils.getString(json, "type"));
    String idString = JsonUtils.getString(json, "id");
    setIdString(idString);
    long id = ContentType.ATTACHMENT.equals(this.type)
        ? RemoteAttachment.getId(idString)
        : NumberUtils.toLong(idString);
    setId(id);
    setStatus(JsonUtils.getString(json, "status"));
    // Nested objects such as space and history are read as strings and parsed again by
    // JsonUtils.getJson.
    setSpace(new RemoteSpace(JsonUtils.getJson(JsonUtils.getString(json, "space"))));
    String title = JsonUtils.getString(json, "title");
    setTitle(title);
    JSONObject history = JsonUtils.getJson(JsonUtils.getString(json, "history"));
    setCreated(JsonUtils.getString(history,"createdDate"));
    // A blog post's posting date is the first 10 characters of its created value, i.e. the date
    // part of a value shaped like yyyy-MM-ddTHH...; a shorter non-blank value would make substring
    // throw.
    if(ContentType.BLOGPOST.equals(this.type) && StringUtils.isNotBlank(getCreated()))
        setPostingDate(getCreated().substring(0, 10));
    setCreator(new RemoteUser(JsonUtils.getJson(JsonUtils.getString(history,"createdBy"))));
    // The version gets a back-reference to this content along with its own JSON.
    version = new RemoteVersion(this, JsonUtils.getJson(JsonUtils.getString(json, "version")));

    // Defaults to an empty string so JSON-built content has a non-null url even when no links can
    // be combined.
    this.url = "";
    JSONObject linksJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "_links"));
    if(linksJson!=null) {
      String base = JsonUtils.getStringOrNull(linksJson, "base");
      String context = JsonUtils.getStringOrNull(linksJson, "context");
      String webui = JsonUtils.getStringOrNull(linksJson, "webui");
      if(base!=null && context!=null && webui!=null) {
        // Example: base ".../wiki" and context "/wiki" would repeat the context path, so context
        // is dropped and base is joined directly with webui.
        if(base.endsWith(context))  // strip use of context path on the concatenation below
          context = "";
        url = CliUtils.concatenateUrlSegments(CliUtils.concatenateUrlSegments(base, context), webui);
        if(base.contains("atlassian.net/wiki/wiki"))
          base = base.replace(".net/wiki",".net");
      } else if(webui!=null) {
        String self = JsonUtils.getStringOrNull(linksJson, "self");
        if(self!=null) {
          int restIndex = self.lastIndexOf("/rest/");
          if(restIndex>0)
            url = CliUtils.concatenateUrlSegments(self.substring(0,restIndex), webui);
        }
      } else {
        String self = JsonUtils.getStringOrNull(linksJson, "self");
        if(self!=null)
          url = self.replace("/rest/api/content","/display").replace("%20","+");
      }
    }
    // Container stays JSON here; getContainer turns it into a RemoteContent only when asked.
    this.containerJson = JsonUtils.getJson(JsonUtils.getString(json, "container"));
    // Labels sit at metadata.labels.results; entries that are not JSON objects are skipped.
    JSONObject labelsJson = JsonUtils.getJson(json, "metadata", "labels");
    if(labelsJson!=null) {
      labelSet = new TreeSet<RemoteLabel>();
      JSONArray array = JsonUtils.getJsonArray(labelsJson, "results");
      Iterator<?> iter = array.iterator();
      while(iter.hasNext()) {
        Object object = iter.next();
        if(object instanceof JSONObject)
          labelSet.add(new RemoteLabel((JSONObject) object));
      }
    }
  }

  /**
   * Hook for where body storage comes from; the base returns the constructor's JSON, and the
   * throws clause lets subclasses fetch it remotely.
   */
  protected JSONObject getContentBodyStorageJson() throws CliClient.RemoteRestException {
    return json;
  }

  /**
   * Reads body.storage.value; returns null when body or storage is missing.
   */
  protected String getContentBodyStorage(JSONObject contentJson)
      throws CliClient.RemoteRestException {

    String storage = null;
    JSONObject bodyJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(contentJson, "body"));
    if(bodyJson!=null) {
      JSONObject storageJson = JsonUtils.getJsonOrNull(JsonUtils.getString(bodyJson, "storage"));
      if(storageJson!=null)
        storage = JsonUtils.getStringOrNull(storageJson, "value");
    }
    return storage;
  }

  /**
   * Column order must match appendCsv: the four identifier columns, then Created, Creator,
   * Modified, Modifier, Labels.
   */
  public static void appendCsvHeader(StringBuilder builder) {
    appendContentIdentifierCsvHeader(builder);
    builder.append(",\"Created\"");
    builder.append(",\"Creator\"");
    builder.append(",\"Modified\"");
    builder.append(",\"Modifier\"");
    builder.append(",\"Labels\"");
  }

  public static void appendContentIdentifierCsvHeader(StringBuilder builder) {
    builder.append("\"Space\"");
    builder.append(",\"Title\"");
    builder.append(",\"Id\"");
    builder.append(",\"Type\"");
  }

  /**
   * The middle values use the WithComma variant and the last value does not, so the row has no
   * trailing comma.
   */
  public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {
    appendContentIdentifierCsv(builder);
    // Needed because the identifier block ends with its last value and no separating comma.
    builder.append(',');
    CliUtils.appendDoubleQuoteStringWithComma(builder, getCreated(dateFormatHelper));
    CliUtils.appendDoubleQuoteStringWithComma(builder, getCreatorAsString());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getModified(dateFormatHelper));
    CliUtils.appendDoubleQuoteStringWithComma(builder, getModifierAsString());
    CliUtils.appendDoubleQuoteString(builder, getLabelSetAsString());
  }

  public void appendContentIdentifierCsv(StringBuilder builder) {
    // A null space gives an empty key, not a failure.
    CliUtils.appendDoubleQuoteStringWithComma(builder, getSpace()==null ? "" : getSpace().getKey());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getTitle());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
    CliUtils.appendDoubleQuoteString(builder, getTypeString());
  }

  public void appendContentIdentifierFormattedOutput(StringBuilder builder) {
    PrettyUtils.appendLine(builder, "Space key", getSpace()==null ? "" : getSpace().getKey());
    PrettyUtils.appendLine(builder, "Title", getTitle());
    PrettyUtils.appendLine(builder, "Content id", getIdString());
    PrettyUtils.appendLine(builder, "Type", getTypeString());
  }

  public void  appendFormattedOutput(StringBuilder builder, int outputFormat, DateFormatHelper dateFormatHelper) {
    // When idString is not all digits (or is null), the numeric id is also shown, since the two
    // can differ, as for attachments.
    if(!StringUtils.isNumeric(idString))
      PrettyUtils.appendLine(builder, "Id", getId());
    PrettyUtils.appendLine(builder, getIdName(), getIdString());
    PrettyUtils.appendLine(builder, "Title", title);
    if(space!=null) {
      PrettyUtils.appendLine(builder, "Space key", space.getKey());
      PrettyUtils.appendLine(builder, "Space name", space.getName());
      // Home page lines fall back to "*NOT_AVAILABLE" when the space has no home page.
      PrettyUtils.appendLine(builder, "Space home page id", getHomePageId());
      PrettyUtils.appendLine(builder, "Space home page title", getHomePageTitle());
    }
    // Calling getParentIdString may load ancestors lazily; the parent lines appear only when a
    // parent id is found.
    if(getParentIdString()!=null) {
      PrettyUtils.appendLine(builder, "Parent id", getParentIdString());
      PrettyUtils.appendLine(builder, "Parent title", getParentTitle());
    }
    PrettyUtils.appendLine(builder, "Creator", getCreatorAsString());
    PrettyUtils.appendLine(builder, "Created", getCreated(dateFormatHelper));
    PrettyUtils.appendLine(builder, "Modifier", getModifierAsString());
    PrettyUtils.appendLine(builder, "Modified", getModified(dateFormatHelper));
    if(version!=null) {
      PrettyUtils.appendLine(builder, "Version", version.getNumber());
      PrettyUtils.appendLine(builder, "Version message", version.getMessage());
    }
    PrettyUtils.appendLine(builder, "Content type", type);
    PrettyUtils.appendLine(builder, "Status", getStatus());
    // Home page status is reported only for RemotePage instances.
    if((this instanceof RemotePage))
      PrettyUtils.appendLine(builder, "Is home page", CliUtils.getYesNo(isHomePage()));
    PrettyUtils.appendLine(builder, "Labels", getLabelSetAsString());
    PrettyUtils.appendLine(builder, "Position", getPosition());
    PrettyUtils.appendLine(builder, "URL", getUrl());
    // Body source is added only for output formats above 1, and getContent may load it on demand
    // here.
    if(outputFormat>1 && getContent()!=null)
     PrettyUtils.appendLine(builder, "Source", getContent());
  }

  /**
   * Does not return the containerJson field; it builds a {type, id} reference to this item, using
   * the full plugin string for plugin types and "" when type is null.
   */
  public JSONObject getContainerJson() {
    JSONObject json = new JSONObject();
    json.put("type", type==null ? "" : type.toStringForJson());
    json.put("id", getId());
    return json;
  }


  protected String getIdName() {
    return (this instanceof RemotePage) ? "Page id" : "Content id";
  }

  /**
   * An id of 0 from a failed parse counts as no id, as does null.
   */
  public boolean hasId() {
    return id != null && id > 0;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getIdString() {
    return idString;
  }

  public void setIdString(String id) {
    this.idString = id;
  }

  public ContentType getType() {
    return type;
  }

  public String getTypeString() {
    return type==null ? "" : type.toString();
  }

  public void setType(ContentType type) {
    this.type = type;
  }

  public void setType(String type) {
    this.type = ContentType.toType(type);
  }

  public boolean isPage() {
    return type != null && type.equals(ContentType.PAGE);
  }

  public boolean isBlog() {
    return type != null && type.equals(ContentType.BLOGPOST);
  }

  public boolean isAttachment() {
    return type != null && type.equals(ContentType.ATTACHMENT);
  }

  public RemoteSpace getSpace() {
    return space;
  }

  public void setSpace(RemoteSpace space) {
    this.space = space;
  }

  public String getHomePageTitle() {
    return getSpace() == null || getSpace().getHomePage() == null ? "*NOT_AVAILABLE"
        : getSpace().getHomePage().getTitle();
  }

  public String getHomePageId() {
    return getSpace() == null || getSpace().getHomePage() == null ? "*NOT_AVAILABLE"
        : getSpace().getHomePage().getIdString();
  }

  /**
   * Compares id strings, so it is false when the space or its home page is absent.
   */
  public boolean isHomePage() {
    return getSpace() != null && getSpace().getHomePage() != null
        && getSpace().getHomePage().getIdString().equals(idString);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getPostingDate() {
    return postingDate;
  }

  /**
   * Formats from the created value, not the postingDate field, passing false where
   * getCreated(helper) passes true.
   */
  public String getPostingDate(DateFormatHelper dateFormatHelper) {
   return dateFormatHelper.getJsonDateAsString(getCreated(), false);
  }

  /**
   * Turns a date-only posting date into a JSON timestamp by appending a fixed noon UTC time.
   */
  public String getPostingDateJson() {
    return postingDate + "T12:00:00.000-00:00";
  }

  public void setPostingDate(String postingDate) {
    this.postingDate = postingDate;
  }

  public String getCreated() {
    return created;
  }

  public String getCreated(DateFormatHelper dateFormatHelper) {
    return dateFormatHelper.getJsonDateAsString(getCreated(), true);
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public RemoteUser getCreator() {
    return creator;
  }

  public String getCreatorAsString() {
    return getCreator()==null ? "" : getCreator().getName();
  }

  public void setCreator(RemoteUser creator) {
    this.creator = creator;
  }

  public String getModified() {
    return version==null ? "" : version.getModified();
  }

  public String getModified(DateFormatHelper dateFormatHelper) {
    return dateFormatHelper.getJsonDateAsString(getModified(), true);
  }

  public RemoteUser getModifier() {
    return version==null ? null : version.getModifier();
  }

  public String getModifierAsString() {
   // Each level may be null, and any null gives an empty string.
   return version==null ? "" : version.getModifier()==null ? "" : version.getModifier().getName();
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Exact, case-sensitive match on "current"; a null status gives false.
   */
  public boolean isCurrent() {
    return "current".equals(status);
  }

  public Integer getLatestVersionNumber() {
    return version==null ? null : version.getNumber();
  }

  public RemoteVersion getVersion() {
    return version;
  }

  public void setVersion(RemoteVersion version) {
    this.version = version;
  }

  /**
   * The last ancestors element is taken as the direct parent and cached; if it is not a JSON
   * object, nothing is cached and the next call tries again.
   */
  public JSONObject getParentJson() {
    if(parentJson==null
        && getAncestors()!=null && getAncestors().size()>0) {
      Object object = getAncestors().get(getAncestors().size()-1);
      if(object instanceof JSONObject)
        this.parentJson = (JSONObject)object;
    }
    return this.parentJson;
  }

  /**
   * Requires a positive parent id, so a missing or zero id means no parent.
   */
  public boolean hasParent() {
    return getParentId()!=null && getParentId() > 0;
  }

  /**
   * An explicit parent object, set directly or built by getParent, wins over the ancestor JSON.
   */
  public String getParentTitle() {
    return parent!=null  ? parent.getTitle() : JsonUtils.getString(getParentJson(), "title");
  }

  public String getParentIdString() {
    return parent!=null  ? parent.getIdString() : JsonUtils.getString(getParentJson(), "id");
  }

  public Long getParentId() {
    return parent!=null  ? parent.getId() : JsonUtils.getLong(getParentJson(), "id");
  }

  /**
   * Loads on first call; a RemoteRestException is swallowed so ancestors stay null and a later
   * call retries.
   */
  public JSONArray getAncestors() {
    if(ancestors==null) {
      try {
        setAncestors();
      } catch (CliClient.RemoteRestException x) {
        // fall thru, ancestors stay unset
      }
    }
    return ancestors;
  }

  public void setAncestors() throws CliClient.RemoteRestException {
    // Ancestors are stored as text under "ancestors" in json and parsed into an array here.
    setAncestors(JsonUtils.getJsonArray(JsonUtils.getString(json, "ancestors")));
  }

  public void setAncestors(JSONArray ancestors) {
    this.ancestors = ancestors;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Integer getPosition() {
    return position;
  }

  public void setPosition(Integer position) {
    this.position = position;
  }

  public boolean isPageUpdated() {
    return pageUpdated;
  }

  public void setPageUpdated(boolean pageUpdated) {
    this.pageUpdated = pageUpdated;
  }

  public SortedSet<RemoteLabel> getLabelSet() {
    return labelSet;
  }

  public String getLabelSetAsString() {
    return RemoteLabel.getLabelSetAsString(getLabelSet());
  }

  public void setLabelSet(SortedSet<RemoteLabel> labelSet) {
    this.labelSet = labelSet;
  }

  /**
   * Only a non-null result is cached; a null body or a swallowed RemoteRestException means the
   * load is tried again on the next call.
   */
  public String getContent() {
    if(content==null) {
      try {
        this.content = getContentBodyStorage(getContentBodyStorageJson());
      } catch (CliClient.RemoteRestException x) {
        // fall thru, content stays unset
      }
    }
    return content;
  }

  public String getContentOrBlank() {
    // Calls getContent first so the lazy load runs before the field is read.
    return getContent()==null ? "" : content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  /**
   * Builds a basic RemoteContent from the ancestor JSON, holding only what that JSON carries, and
   * caches it; throws ClientException when no ancestor JSON exists yet a parent id is still
   * reported.
   */
  public RemoteContent getParent() throws CliClient.ClientException {
    if(parent==null) {
      JSONObject parentJson = getParentJson();
      if(parentJson!=null)
        parent = new RemoteContent(parentJson);
      else  if(getParentId() != null)
        throw new CliClient.ClientException("Unexpected error. Parent data not found. Contact support.");
    }
    return parent;
  }

  public void setParent(RemoteContent parent) {
    this.parent = parent;
  }


  public RemoteContent getContainer() {
    // Built on first call, and only when container JSON was found.
    if(container==null && containerJson!=null)
      container = new RemoteContent(containerJson);
    return container;
  }

  public void setContainer(RemoteContent container) {
    this.container = container;
  }

  /**
   * Starts with the given word; page and blog titles are quoted and followed by the space key, and
   * blogs also get the posting date formatted from the created value.
   */
  public String getMessageFragmentForPageOrBlog(String start, DateFormatHelper dateFormatHelper) {
    StringBuilder builder = new StringBuilder();
    builder.append(start).append(" ");
    if(isPage() || isBlog()) {
      builder.append(CliUtils.quoteString(title))
        .append(" in space ").append(getSpace()==null ? "" : getSpace().getKey());
     if(isBlog())
        builder.append(" with posting date ").append(getPostingDate(dateFormatHelper));
    }
    return builder.toString();
  }

  /**
   * Equality uses only id and type, matching hashCode, so instances of different subclasses with
   * the same id and type are equal whatever their titles.
   */
  @Override
  public boolean equals(Object object) {
    if(object==this)
      return true;
    if (object instanceof RemoteContent) {
      return ((id.equals(((RemoteContent) object).getId()))
          && type.equals(((RemoteContent) object).getType()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, type);
  }

  /**
   * Returns the first entry whose title matches without regard to case, or null for a null list, a
   * blank title or no match.
   */
  public static RemoteContent find(String title, List<? extends RemoteContent> list) {
    if(list!=null && StringUtils.isNotBlank(title)) {
      Iterator<? extends RemoteContent> iter = list.iterator();
      while(iter.hasNext()) {
        RemoteContent entry = iter.next();
        if(title.equalsIgnoreCase(entry.getTitle()))
          return entry;
      }
    }
    return null;
  }

  public void debug() {
    debug(1);
  }
 
  /**
   * Writes to standard output rather than to a logger.
   */
  public void debug(int outputFormat) {
    StringBuilder builder = new StringBuilder();
    debug(builder, outputFormat);
    System.out.println(builder.toString());
  }

  /**
   * Uses a new default DateFormatHelper, so dates show in its default format.
   */
  public void debug(StringBuilder builder, int outputFormat) {
    builder.append("\nRemoteContent");  
    PrettyUtils.appendLine(builder, "is page", isPage()); 
    PrettyUtils.appendLine(builder, "is blog", isBlog()); 
    appendFormattedOutput(builder, outputFormat, new DateFormatHelper());
    if(space!=null) 
      space.appendFormattedOutput(builder);
    builder.append('\n');
  }
  
  /**
   * Paths are relative; callers add the REST base before sending them.
   */
  public static String getRequestBase() {
    return "/content";
  }

  public String getRequest() {
    return getRequest(this.getId());
  }

  public static String getRequest(long id) { 
return getRequestBase()+'/'+Long.toString(id);
  }

  public static String getRequestForSearch() {
    return getRequestBase()+"/search";
  }

  public String getRequestForVersion() {
    return getRequest()+"/version";
  }

  /**
   * Example: contentId 123 and versionNumber 4 give "/content/123/version/4".
   */
  public static String getRequestForVersion(long contentId, int versionNumber) {
    return getRequest(contentId)+"/version"+'/'+versionNumber;
  }

  /**
   * PAGE asks for direct children and any other type asks for descendents, e.g. id 5 with PAGE
   * gives "/content/5/child/page", and a null type gives "/content/5/descendent".
   */
  public static String getRequestForDescendents(long id, ContentType type) {
    String qualifier = ContentType.PAGE.equals(type) ? "/child"
        : "/descendent";
    // last parm permits the request to be limited to descendants of certain types
    return getRequestBase()+'/'+Long.toString(id)+qualifier+(type == null ? "" : '/'+type.toString());
  }

  /**
   * Takes the id as text so ids that are not plain numbers can be used.
   */
  public static String getRequestForLabel(String id) {
    return getRequestBase()+'/'+id+"/label";
  }

  public String getRequestForLabel() {
    return getRequest()+"/label";
  }

  /**
   * Comments are read as children of type comment under this content's path.
   */
  public String getRequestForComment() {
    return getRequest()+"/child"+"/comment";
  }

}
