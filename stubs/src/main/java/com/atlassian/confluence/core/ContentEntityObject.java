// Stand-in for the host's base class of stored content (pages, attachments, ...), kept by
// org.ellaria.stubs.HostStore.
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.ConfluenceUser;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.StandInUser;

import java.util.ArrayList;

import java.util.Date;
import java.util.List;

public abstract class ContentEntityObject implements Cloneable {

    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private Date creationDate = new Date();
    private Date lastModificationDate = new Date();
    protected String spaceKey;
    private ConfluenceUser lastModifier;
    private String versionComment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    /** The body in storage format; a change is kept once it is set back with setBodyContent. */
    public BodyContent getBodyContent() {
        return new BodyContent(bodyAsString);
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyAsString = bodyContent.getBody();
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean isCurrent() {
        // Always true here, whatever the content, while the host's content reports false when its
        // status is not current, as for deleted content.
        return true;
    }

    public abstract String getType();

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id;
    }

    public List<Attachment> getAttachments() {
        return HostStore.attachments(this);
    }

    /** The labels of the property "labels" (comma-separated). */
    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        for (String name : HostStore.properties(this).getProperty("labels", "").split("\\s*,\\s*")) {
            if (!name.isEmpty()) {
                labels.add(new Label(name));
            }
        }
        return labels;
    }

    /** The user of the property "creator"; null when none is named. */
    public ConfluenceUser getCreator() {
        String name = HostStore.properties(this).getProperty("creator");
        return name == null ? null : new StandInUser(name, false);
    }

    /** The user set as last modifier, else that of the property "modifier", else the creator. */
    public ConfluenceUser getLastModifier() {
        if (lastModifier != null) {
            return lastModifier;
        }
        String name = HostStore.properties(this).getProperty("modifier");
        return name == null ? getCreator() : new StandInUser(name, false);
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((ContentEntityObject) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return getType() + ": " + title + " (" + id + ")";
    }
}
