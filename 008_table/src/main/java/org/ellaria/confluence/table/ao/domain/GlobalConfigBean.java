/*
 * Carries global config values between callers and the config service. Each field is a nullable
 * wrapper, and null means "leave unchanged": the service copies only non-null fields onto the
 * stored entity, so a partly filled bean updates just those settings.
 */
package org.ellaria.confluence.table.ao.domain;

public class GlobalConfigBean {
    private Boolean sendStatistics;
    private Boolean allowWhitelistedUrls;
    private Boolean blacklistDomains;
    private Boolean allowJavascript;
    private Boolean allowJavaScriptWarning;
    /**
     * The field name is singular while its accessors use the plural form, matching the entity
     * property they are copied to.
     */
    private Long maximumAttachment;

    public Boolean isAllowWhitelistedUrls() {
        return allowWhitelistedUrls;
    }

    public void setMaximumAttachments(Long maximumAttachment) {
        this.maximumAttachment = maximumAttachment;
    }

    public Long getMaximumAttachments() {
        return maximumAttachment;
    }

    public void setAllowWhitelistedUrls(Boolean allowWhitelistedUrls) {
        this.allowWhitelistedUrls = allowWhitelistedUrls;
    }

    /**
     * May return null, which the service reads as "do not change sendStatistics".
     */
    public Boolean isSendStatistics() {
        return sendStatistics;
    }

    public void setSendStatistics(Boolean sendStatistics) {
        this.sendStatistics = sendStatistics;
    }

    public Boolean isBlacklistDomains() {
        return blacklistDomains;
    }

    public void setBlacklistDomains(Boolean blacklistDomains) {
        this.blacklistDomains = blacklistDomains;
    }

    public Boolean isAllowJavascript() {
        return allowJavascript;
    }

    public void setAllowJavascript(Boolean allowJavascript) {
        this.allowJavascript = allowJavascript;
    }

    public Boolean isAllowJavaScriptWarning() {
        return allowJavaScriptWarning;
    }

    public void setAllowJavaScriptWarning(Boolean allowJavaScriptWarning) {
        this.allowJavaScriptWarning = allowJavaScriptWarning;
    }

    /**
     * Renders every field, including nulls, for example
     * "sendStatistics=true,allowWhitelistedUrls=null,...,maximumAttachment=10"; the update path
     * logs this at debug level.
     */
    @Override
    public String toString() {
        StringBuilder globalConfigStr = new StringBuilder();
        globalConfigStr.append("sendStatistics=").append(sendStatistics).append(",")
                .append("allowWhitelistedUrls=").append(allowWhitelistedUrls).append(",")
                .append("blacklistDomains=").append(blacklistDomains).append(",")
                .append("allowJavascript=").append(allowJavascript).append(",")
                .append("allowJavaScriptWarning=").append(allowJavaScriptWarning).append(",")
                .append("maximumAttachment=").append(maximumAttachment);
        return globalConfigStr.toString();
    }
}
