/*
 * Active Objects mapping of the global config stored in the TableConfig table; the service reads
 * only the first row found. The boolean settings are primitive and cannot hold null.
 */
package org.ellaria.confluence.table.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("TableConfig")
public interface GlobalConfigEntity extends Entity {

    public boolean getSendStatistics();

    public void setSendStatistics(boolean sendStatistics);

    public boolean getAllowWhitelistedUrls();

    public void setAllowWhitelistedUrls(boolean allowWhitelistedUrls);

    public boolean getBlacklistDomains();

    public void setBlacklistDomains(boolean blacklistDomains);

    public boolean getAllowJavascript();

    public void setAllowJavascript(boolean allowJavascript);

    public boolean getAllowJavaScriptWarning();

    public void setAllowJavaScriptWarning(boolean allowJavaScriptWarning);

    /**
     * Unlike the boolean settings, this wrapper column can stay null when the limit has never been
     * set.
     */
    public Long getMaximumAttachments();

    public void setMaximumAttachments(Long maximumAttachments);
}
