/*
 * Holds global settings as plain properties with no logic; fileSize and maxRowsLimit are Strings,
 * so no numeric parsing or range check happens here, and unset fields read back as null or false.
 */
package org.ellaria.confluence.excel.bean;

public class GlobalConfigBean
{

	private String processOption;

	private String fileSize;

	private String maxRowsLimit;

	private boolean allowWhitelistURL;

	private boolean sendStatistics;
	
	private boolean blacklistDomains;    
	

	public String getProcessOption() {
		return processOption;
	}

	public void setProcessOption(String processOption) {
		this.processOption = processOption;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getMaxRowsLimit() {
		return maxRowsLimit;
	}

	public void setMaxRowsLimit(String maxRowsLimit) {
		this.maxRowsLimit = maxRowsLimit;
	}
	
	/**
	 * Boolean getters here mix get and is prefixes; JavaBeans introspection accepts both for a
	 * boolean, so each still maps to a property.
	 */
	public boolean getAllowWhitelistURL()
	{
		return allowWhitelistURL;
	}
	
	public void setAllowWhitelistURL(boolean allowWhitelistURL)
	{
		this.allowWhitelistURL = allowWhitelistURL;
	}

	public boolean getSendStatistics()
	{
		return sendStatistics;
	}

	public void setSendStatistics(boolean sendStatistics)
	{
		this.sendStatistics = sendStatistics;
	}

	public boolean isBlacklistDomains() {
		return blacklistDomains;
	}

	public void setBlacklistDomains(boolean blacklistDomains) {
		this.blacklistDomains = blacklistDomains;
	}

}
