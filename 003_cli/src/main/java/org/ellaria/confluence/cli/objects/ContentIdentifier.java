/*
 * Identifies Confluence content (a space, a page or a blog post) by space and title, by numeric
 * id, or by attached remote space and content objects, and works out which of these it denotes.
 * The constructors chain so that the two-argument one sets knownContentType and a default PAGE
 * type, and later ones adjust the type from a posting date or an explicit type. The represents*
 * predicates derive the kind from type, title, id and posting date. getNoun and the
 * message-fragment methods turn those predicates into user text. setSpace, setRemoteSpace and
 * setRemoteContent keep the plain fields and the remote objects consistent.
 */
package org.ellaria.confluence.cli.objects;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.confluence.cli.objects.RemoteContent.ContentType;

public class ContentIdentifier
{
    protected String space;
    protected String title;
    protected Long id;
    protected String postingDate;
    protected ContentType type;

    protected boolean knownContentType;     // True once a non-blank space, a type, a remote space or remote content is given
    protected RemoteSpace remoteSpace;
    protected RemoteContent remoteContent;

    public ContentIdentifier(
            String space,
            String title)
    {
        this.space = space;
        this.title = title;
        // Only a non-blank space marks the content type as known; for example ("", "Home") leaves
        // it false and type null, so representsContent stays false unless an id is set.
        knownContentType = StringUtils.isNotBlank(space);
        if (knownContentType && StringUtils.isNotBlank(title))
            type = ContentType.PAGE;
    }

    public ContentIdentifier(
            Long id)
    {
        this.id = id;
    }

    public ContentIdentifier(
            String space,
            String title,
            Long id)
    {
        // Delegating first lets the space/title defaults (knownContentType, PAGE type) apply
        // before the id is stored.
        this(space, title);
        this.id = id;
    }

    public ContentIdentifier(
            String space,
            String title,
            Long id,
            String postingDate)
    {
        this(space, title, id);
        this.postingDate = postingDate;
        // Only a type that was defaulted to PAGE is switched; with space DOC, title Notes and a
        // non-blank posting date the type becomes BLOGPOST, but with a blank space the type stays
        // null.
        if (ContentType.PAGE.equals(type) && StringUtils.isNotBlank(postingDate))
            type = ContentType.BLOGPOST;
    }

    public ContentIdentifier(
            String space,
            String title,
            Long id,
            ContentType type)
    {
        this(space, title, id);
        // Going through setType also marks the content type known for a non-null type; a null type
        // replaces any PAGE default with null.
        setType(type);
    }

    public ContentIdentifier(
            String space,
            String title,
            Long id,
            String postingDate,
            ContentType type)
    {
        this(space, title, id, type);
        // The posting date is stored after the explicit type and through the plain setter, so
        // unlike the four-argument String constructor it never changes that type.
        setPostingDate(postingDate);
    }

    public ContentIdentifier(
            RemoteSpace remoteSpace)
    {
        setRemoteSpace(remoteSpace); // Also sets space, but not title
    }

    @Override
    public ContentIdentifier clone()
    {
        // The constructor re-derives a type from space, title and posting date, then setType
        // overwrites it with this object's type. The remote space is shared by reference and the
        // remote content is not carried over.
        ContentIdentifier clone = new ContentIdentifier(space, title, id, postingDate);
        clone.setType(getType());
        clone.setRemoteSpace(remoteSpace);
        return clone;
    }

    public String getSpace()
    {
        return space;
    }

    /**
     * The key comparison ignores case, so setting "doc" keeps a remote space keyed "DOC"; a null
     * or different space drops the remote space.
     */
    public void setSpace(
            String space)
    {
        // Keep remote space in sync with space
        if (remoteSpace != null && (space == null || !space.equalsIgnoreCase(remoteSpace.getKey())))
            remoteSpace = null;
        this.space = space;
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

    public Long getId()
    {
        return id;
    }

    public String getIdString()
    {
        return (id == null ? null : Long.toString(id));
    }

    /**
     * True whenever an id is present, even if space and title are also set; the message fragments
     * use it to choose the id form.
     */
    public boolean byId()
    {
        return id != null;
    }

    public void setId(
            Long id)
    {
        this.id = id;
    }

    public ContentType getType()
    {
        return type;
    }

    public String getTypeString()
    {
        return (type == null ? "" : type.toString());
    }

    public void setType(
            ContentType type)
    {
        // A null type never resets knownContentType once it is true.
        if (type != null)
            knownContentType = true;
        this.type = type;
    }

    public String getPostingDate()
    {
        return postingDate;
    }

    public String getPostingDate(
            DateFormatHelper dateFormatHelper)
    {
        return dateFormatHelper.getJsonDateAsString(getPostingDate(), false);
    }

    public void setPostingDate(
            String postingDate)
    {
        this.postingDate = postingDate;
    }

    public boolean representsContent()
    {
        return knownContentType || id != null;
    }

    public boolean representsSpace()
    {
        // For example ("DOC", null) is a space, while ("DOC", "Home") or any identifier with an id
        // is not.
        return representsContent() && StringUtils.isBlank(title) && id == null;
    }

    public boolean representsPageOrBlog()
    {
        return representsContent() && (StringUtils.isNotBlank(title) || id != null);
    }

    /**
     * An id-only identifier counts as a page: the id makes it content with no type and no posting
     * date.
     */
    public boolean representsPage()
    {
        return (ContentType.PAGE.equals(type)
                || (type == null
                    && representsPageOrBlog()
                    && postingDate == null));           // Assumption is that if it doesn't represent a blog then it represents a page
    }

    public boolean representsBlog()
    {
        return (ContentType.BLOGPOST.equals(type)
                || (type == null
                    && representsPageOrBlog()
                    && postingDate != null));
    }

    public boolean representsSamePage(
            RemotePage page)
    {
        // Falls back to a case-insensitive space and title match when the id differs or is null;
        // that path is skipped without a space here and needs a title here and a space on the page.
        return representsPage()
                && ((id != null && id.equals(page.getId()))
                    || (getSpace() != null
                        && getSpace().equalsIgnoreCase(page.getSpace().getKey())
                        && getTitle().equalsIgnoreCase(page.getTitle())));
    }

    public RemoteSpace getRemoteSpace()
    {
        return remoteSpace;
    }

    /**
     * A null argument clears the remote space but leaves space and knownContentType as they were;
     * a non-null one overwrites space with its key.
     */
    public void setRemoteSpace(
            RemoteSpace remoteSpace)
    {
        this.remoteSpace = remoteSpace;
        if (remoteSpace != null)
        {
            space = remoteSpace.getKey();
            knownContentType = true;    // A remote space implies the ContentIdentifer is for content in a space, even though type is not known
        }
    }

    public RemoteContent getRemoteContent()
    {
        return remoteContent;
    }

    /**
     * Id, title and type are copied from the content even when they are null there, while the
     * space is taken only when the content has one.
     */
    public void setRemoteContent(
            RemoteContent remoteContent)
    {
        this.remoteContent = remoteContent;
        if (remoteContent != null)
        {
            id = remoteContent.getId();
            if (remoteContent.getSpace() != null)
                setRemoteSpace(remoteContent.getSpace());
            title = remoteContent.getTitle();
            knownContentType = true;    // A remote content implies the ContentIdentifer is for this type of content, even though type was not known
            type = remoteContent.getType();
        }
    }

    public String getNoun()
    {
        // Page is tested before blog, so a space-only identifier, which is neither, yields
        // "Content".
        return (representsPage() ? "Page" : (representsBlog() ? "Blog" : "Content"));
    }

    public String getNounLower()
    {
        return getNoun().toLowerCase();
    }

    public String getMessageFragment(
            String start)
    {
        // For example start "Page" with id 42 and no title gives "Page with id 42".
        String newStart = start + (byId() ? " with" : "");
        return getMessageFragmentNoWith(newStart);
    }

    public String getMessageFragmentNoWith(
            String start)
    {
        // For a space identifier such as ("DOC", null) with start "Found", the result is "Found
        // space " followed by the quoted key.
        String titleFragment = (representsSpace() ? " space " : " " + CliUtils.quoteString(title) + " in space ");
        // The id form is used when there is an id and no title, such as an id with no space or
        // type; otherwise the quoted title and space are
        // shown, with the remote space key unquoted.
        return start + (byId() && StringUtils.isBlank(title) ? " id " + id : (titleFragment + (remoteSpace == null ? CliUtils.quoteString(space) : remoteSpace.getKey())));
    }

    /**
     * Prints the raw fields, the derived predicates and then any remote space or content details
     * to standard output.
     */
    public void debug()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\nContentIdentifier");
        PrettyUtils.appendLine(builder,  "Id", id);
        PrettyUtils.appendLine(builder,  "Space", space);
        PrettyUtils.appendLine(builder,  "Title", title);
        PrettyUtils.appendLine(builder,  "Posting date", postingDate);
        PrettyUtils.appendLine(builder,  "Type", getTypeString());
        PrettyUtils.appendLine(builder,  "Known content type", knownContentType);
        PrettyUtils.appendLine(builder,  "Remote space", remoteSpace);
        PrettyUtils.appendLine(builder,  "Remote content", remoteContent);
        PrettyUtils.appendLine(builder,  "Represents content", representsContent());
        PrettyUtils.appendLine(builder,  "Represents space", representsSpace());
        PrettyUtils.appendLine(builder,  "Represents page", representsPage());
        PrettyUtils.appendLine(builder,  "Represents blog", representsBlog());
        if (remoteSpace != null)
            remoteSpace.debug(builder);
        if (remoteContent != null)
            remoteContent.debug(builder, 1);
        builder.append('\n');
        System.out.println(builder.toString());
    }

    public static ContentIdentifier getInstance(
            RemoteContent remoteContent)
    {
        // The content must have a space, since its key is read here; setRemoteContent then
        // overwrites id, title, type and remote space.
        ContentIdentifier cid = new ContentIdentifier(remoteContent.getSpace().getKey(), remoteContent.getTitle());
        cid.setRemoteContent(remoteContent);
        return cid;
    }
}
