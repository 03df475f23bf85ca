/*
 * Plain holder for plugin-wide settings: mostly free-form strings, plus two boolean flags. It does
 * no validation or parsing, so callers decide what each string means and must handle null, since
 * no String field has a default.
 */
package org.ellaria.confluence.html.bean;

/**
 * This bean is used to set the configuration parameters at global level 
 */
public class GlobalConfigBean {

	
    /**
     * Kept as a String, not a boolean, so any text or null passes through unchanged; compare
     * values carefully.
     */
    private String disableSecureProcessing;
	
    private String allowWhitelistedUrls;
    
	private String sendStatistics;
	
	private String allowJavascript;
	
	private String blacklistDomains;
	
	/**
	 * Primitive boolean, so it reads false until set, unlike the String fields above, which read
	 * null.
	 */
	private boolean blacklistDomainValues;
	
	private String type;
	
	 /**
	  * Also false by default; it is separate from allowJavascript, which is a String, and neither
	  * setter affects the other.
	  */
	 private boolean allowJavaScriptWarning;

    public boolean isAllowJavaScriptWarning() {
        return allowJavaScriptWarning;
    }

    public void setAllowJavaScriptWarning(boolean allowJavaScriptWarning) {
        this.allowJavaScriptWarning = allowJavaScriptWarning;
    }


	public String getDisableSecureProcessing() {
		return disableSecureProcessing;
	}
	
	public void setDisableSecureProcessing(String disableSecureProcessing) {
		this.disableSecureProcessing = disableSecureProcessing;
	}
	
	public String getAllowWhitelistedUrls() {
		return allowWhitelistedUrls;
	}
	
	public void setAllowWhitelistedUrls(String allowWhitelistedUrls) {
		this.allowWhitelistedUrls = allowWhitelistedUrls;
	}

    public String getSendStatistics() {
        return sendStatistics;
    }

    public void setSendStatistics(String sendStatistics) {
        this.sendStatistics = sendStatistics;
    }
    
    	public String getAllowJavascript() {
		return allowJavascript;
	}
	
	public void setAllowJavascript(String allowJavascript) {
		this.allowJavascript = allowJavascript;
	}
    
    public String getBlacklistDomains() {
		return blacklistDomains;
	}
	
	public void setBlacklistDomains(String blacklistDomains) {
		this.blacklistDomains = blacklistDomains;
	}
	
	public String getType() {
		return type;
	}
	 
	public void setType(String type) {
		this.type = type;
	}
	
	public boolean isBlacklistDomainValues() {
        return blacklistDomainValues;
    }

    public void setBlacklistDomainValues(boolean blacklistDomainValues) {
        this.blacklistDomainValues = blacklistDomainValues;
    }
}
