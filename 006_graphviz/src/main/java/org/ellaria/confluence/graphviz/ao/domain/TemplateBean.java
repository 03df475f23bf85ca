package org.ellaria.confluence.graphviz.ao.domain;

import java.util.Date;

/**
 * A diagram template as the REST resources and the admin screen hand it on: the macro it is for,
 * its wiki syntax (the macro's body), a description and when it was last updated (also as text,
 * yyyy-MM-dd).
 */
public class TemplateBean {

	/**
	 * A plain holder: nothing is checked and any field may be null.
	 */
	private int id;
	private String templateName;
	private String macroName;
	private String wikiSyntax;
	private String description;
	/**
	 * The date and its yyyy-MM-dd text are set separately, so the setters do not keep them in
	 * step.
	 */
	private Date lastUpdatedDate;
	private String lastUpdated;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getMacroName() {
		return macroName;
	}

	public void setMacroName(String macroName) {
		this.macroName = macroName;
	}

	public String getWikiSyntax() {
		return wikiSyntax;
	}

	public void setWikiSyntax(String wikiSyntax) {
		this.wikiSyntax = wikiSyntax;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public void setLastUpdatedDate(Date lastUpdatedDate) {
		this.lastUpdatedDate = lastUpdatedDate;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
