package org.ellaria.confluence.graphviz.bean;

/**
 * Holds the four global switches as booleans, converted from the stored "on"/"off" strings, for
 * the global configuration analytics event. Every flag is false until it is set.
 */
public class GlobalConfigBean {

    private boolean allowWhitelistedUrls;
    private boolean sendStatistics;
    private boolean allowJavascript;
    private boolean blacklistDomains;
    
    /**
     * @return the blacklistDomains
     */
    public boolean isBlacklistDomains() {
        return blacklistDomains;
    }
    /**
     * @param blacklistDomains the blacklistDomains to set
     */
    public void setBlacklistDomains(boolean blacklistDomains) {
        this.blacklistDomains = blacklistDomains;
    }
    /**
     * @return the allowJavascript
     */
    public boolean isAllowJavascript() {
        return allowJavascript;
    }
    /**
     * @param allowJavascript the allowJavascript to set
     */
    public void setAllowJavascript(boolean allowJavascript) {
        this.allowJavascript = allowJavascript;
    }
    /**
     * @return the allowWhitelistedUrls
     */
    public boolean isAllowWhitelistedUrls() {
        return allowWhitelistedUrls;
    }
    /**
     * @param allowWhitelistedUrls the allowWhitelistedUrls to set
     */
    public void setAllowWhitelistedUrls(boolean allowWhitelistedUrls) {
        this.allowWhitelistedUrls = allowWhitelistedUrls;
    }
    /**
     * @return the sendStatistics
     */
    public boolean isSendStatistics() {
        return sendStatistics;
    }
    /**
     * @param sendStatistics the sendStatistics to set
     */
    public void setSendStatistics(boolean sendStatistics) {
        this.sendStatistics = sendStatistics;
    }    
}
