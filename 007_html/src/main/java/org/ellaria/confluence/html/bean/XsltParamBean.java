/*
 * Carries XSLT parameters as strings: an output choice, four source-location and four
 * style-location switches, find/replace text, head, error display, encoding, credentials, timeout
 * and a secure-processing setting. It performs no conversion, so callers parse text such as the
 * timeout themselves.
 */
package org.ellaria.confluence.html.bean;

public class XsltParamBean {

	private String output;
	/**
	 * The eight source and style switches start as the text "false" rather than null, so they can
	 * be compared without a null check. Nothing stops several of them from being "true" at once,
	 * so picking one source and one style is left to callers.
	 */
	private String sourceFile="false";
	private String sourceTemplate="false";
	private String sourceAttachment="false";
	private String sourceUrl="false";
	private String styleFile="false";
	private String styleTemplate="false";
	private String styleAttachment="false";
	private String styleUrl="false";
	/**
	 * The remaining fields have no default and read null until set.
	 */
	private String find;
	private String replace;
	private String head;
	private String showErrors;
	private String encoding;
	private String user;
	private String password;
	/**
	 * Kept as a string: a value such as "30" must be parsed by the caller, which also has to
	 * handle null or non-numeric text.
	 */
	private String timeout;
	/**
	 * Same name as the GlobalConfigBean setting, but nothing in this class links the two; copying
	 * the global value here is up to the caller.
	 */
	private String disableSecureProcessing;
	
	
	
	public String getOutput() {
		return output;
	}
	public void setOutput(String output) {
		this.output = output;
	}
	public String getSourceFile() {
		return sourceFile;
	}
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}
	public String getSourceTemplate() {
		return sourceTemplate;
	}
	public void setSourceTemplate(String sourceTemplate) {
		this.sourceTemplate = sourceTemplate;
	}
	public String getSourceAttachment() {
		return sourceAttachment;
	}
	public void setSourceAttachment(String sourceAttachment) {
		this.sourceAttachment = sourceAttachment;
	}
	public String getSourceUrl() {
		return sourceUrl;
	}
	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
	public String getStyleFile() {
		return styleFile;
	}
	public void setStyleFile(String styleFile) {
		this.styleFile = styleFile;
	}
	public String getStyleTemplate() {
		return styleTemplate;
	}
	public void setStyleTemplate(String styleTemplate) {
		this.styleTemplate = styleTemplate;
	}
	public String getStyleAttachment() {
		return styleAttachment;
	}
	public void setStyleAttachment(String styleAttachment) {
		this.styleAttachment = styleAttachment;
	}
	public String getStyleUrl() {
		return styleUrl;
	}
	public void setStyleUrl(String styleUrl) {
		this.styleUrl = styleUrl;
	}
	public String getFind() {
		return find;
	}
	public void setFind(String find) {
		this.find = find;
	}
	public String getReplace() {
		return replace;
	}
	public void setReplace(String replace) {
		this.replace = replace;
	}
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public String getShowErrors() {
		return showErrors;
	}
	public void setShowErrors(String showErrors) {
		this.showErrors = showErrors;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getTimeout() {
		return timeout;
	}
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	public String getDisableSecureProcessing() {
		return disableSecureProcessing;
	}
	public void setDisableSecureProcessing(String disableSecureProcessing) {
		this.disableSecureProcessing = disableSecureProcessing;
	}
	
}
