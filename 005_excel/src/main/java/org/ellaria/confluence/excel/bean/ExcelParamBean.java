/*
 * Carries a flat set of string and boolean options with no logic of its own: each field is written
 * only by its setter and read only by its getter, and no value is checked, parsed or converted.
 * Fields not yet set read back as null for Strings and false for booleans, so a reader must handle
 * both defaults. Boolean properties use the is prefix, which JavaBeans introspection accepts as a
 * boolean getter, so each field still maps to a property of the same name.
 */
package org.ellaria.confluence.excel.bean;

public class ExcelParamBean
{

	/**
	 * Stored exactly as given; this bean enforces no list of allowed formats.
	 */
	private String outputFormat;

	/**
	 * Only the text is held; this bean opens, reads and checks no file, and setting file never
	 * updates the separate fileExtension field.
	 */
	private String file;

	private String fileExtension;

	/**
	 * Unlike the String columns of the same names in ProfileEntity, url, user and password are
	 * booleans here, so this bean holds no URL, user name or password text.
	 */
	private boolean url;

	private boolean user;

	private boolean password;

	/**
	 * Kept as a String rather than a number, so a value that is not a number is stored without
	 * error.
	 */
	private String timeout;

	/**
	 * A single String; this bean does not split it into parts.
	 */
	private String sheets;

	private String encoding;

	/**
	 * language and country are separate Strings; nothing in this class combines them.
	 */
	private String language;

	private String country;

	private boolean columnUsed;

	private String heading;

	private boolean showHidden;

	private boolean showSheetName;

	private boolean formatCell;

	private boolean formatColumn;

	private boolean showWiki;

	private boolean escape;

	private boolean hyperlinks;

	private boolean ignoreTrailingBlankRows;

	private boolean ignoreTrailingBlankColumns;

	/**
	 * Each sorting flag, including autoNumberSort, sortDescending and sortIcon below, is stored
	 * independently; no rule here ties them to enableSorting, so any combination can be set.
	 */
	private boolean enableSorting;

	private boolean enableHighlighting;

	private boolean enableHeadingAttributes;

	private boolean autoNumber;

	private boolean autoTotal;

	private boolean allowExport;

	private boolean autoNumberSort;

	private boolean sortDescending;

	private boolean sortIcon;

	/**
	 * Held as text, not an index, so no range check against a column count is made.
	 */
	private String sortColumn;

	private String sortTip;

	/**
	 * columnTypes, columnCalculations, rowStyles, columnStyles and columnAttributes are each one
	 * unparsed String; any per-column or per-row splitting is left to the caller.
	 */
	private String columnTypes;

	private String columnCalculations;

	private String rowStyles;

	/**
	 * Independent of rowStyles: setting it changes no stored style text.
	 */
	private boolean retainRowStyleOrder;

	private String columnStyles;

	private String columnAttributes;

	private String highlightColor;

	/**
	 * id, styleClass and style are stored as given, with no check on their characters.
	 */
	private String id;

	private String styleClass;

	private String style;

	/**
	 * width and border are Strings, so no unit is added and no number is checked.
	 */
	private String width;

	private String border;

	/**
	 * Starts false and changes only through setDisableAntiXss; the bean applies no filtering
	 * itself.
	 */
	private boolean disableAntiXss;

	/**
	 * GlobalConfigBean declares a String field with the same name; no code here copies a value
	 * between the two.
	 */
	private String processOption;


	public String getOutputFormat()
	{
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}

	public boolean isUrl()
	{
		return url;
	}

	public void setUrl(boolean url)
	{
		this.url = url;
	}

	public boolean isUser()
	{
		return user;
	}

	public void setUser(boolean user)
	{
		this.user = user;
	}

	public boolean isPassword()
	{
		return password;
	}

	public void setPassword(boolean password)
	{
		this.password = password;
	}

	public String getTimeout()
	{
		return timeout;
	}

	public void setTimeout(String timeout)
	{
		this.timeout = timeout;
	}

	public String getSheets()
	{
		return sheets;
	}

	public void setSheets(String sheets)
	{
		this.sheets = sheets;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public boolean isColumnUsed()
	{
		return columnUsed;
	}

	public void setColumnUsed(boolean columnUsed)
	{
		this.columnUsed = columnUsed;
	}

	public String getHeading()
	{
		return heading;
	}

	public void setHeading(String heading)
	{
		this.heading = heading;
	}

	public boolean isShowHidden()
	{
		return showHidden;
	}

	public void setShowHidden(boolean showHidden)
	{
		this.showHidden = showHidden;
	}

	public boolean isShowSheetName()
	{
		return showSheetName;
	}

	public void setShowSheetName(boolean showSheetName)
	{
		this.showSheetName = showSheetName;
	}

	public boolean isFormatCell() {
		return formatCell;
	}

	public void setFormatCell(boolean formatCell) {
		this.formatCell = formatCell;
	}

	public boolean isFormatColumn() {
		return formatColumn;
	}

	public void setFormatColumn(boolean formatColumn) {
		this.formatColumn = formatColumn;
	}

	public boolean isShowWiki() {
		return showWiki;
	}

	public void setShowWiki(boolean showWiki) {
		this.showWiki = showWiki;
	}

	public boolean isEscape()
	{
		return escape;
	}

	public void setEscape(boolean escape)
	{
		this.escape = escape;
	}

	public boolean isHyperlinks() {
		return hyperlinks;
	}

	public void setHyperlinks(boolean hyperlinks) {
		this.hyperlinks = hyperlinks;
	}

	public boolean isIgnoreTrailingBlankRows() {
		return ignoreTrailingBlankRows;
	}

	public void setIgnoreTrailingBlankRows(boolean ignoreTrailingBlankRows) {
		this.ignoreTrailingBlankRows = ignoreTrailingBlankRows;
	}

	public boolean isIgnoreTrailingBlankColumns() {
		return ignoreTrailingBlankColumns;
	}

	public void setIgnoreTrailingBlankColumns(boolean ignoreTrailingBlankColumns) {
		this.ignoreTrailingBlankColumns = ignoreTrailingBlankColumns;
	}

	public boolean isEnableSorting()
	{
		return enableSorting;
	}

	public void setEnableSorting(boolean enableSorting)
	{
		this.enableSorting = enableSorting;
	}

	public boolean isEnableHighlighting()
	{
		return enableHighlighting;
	}

	public void setEnableHighlighting(boolean enableHighlighting)
	{
		this.enableHighlighting = enableHighlighting;
	}

	public boolean isEnableHeadingAttributes()
	{
		return enableHeadingAttributes;
	}

	public void setEnableHeadingAttributes(boolean enableHeadingAttributes)
	{
		this.enableHeadingAttributes = enableHeadingAttributes;
	}

	public boolean isAutoNumber()
	{
		return autoNumber;
	}

	public void setAutoNumber(boolean autoNumber)
	{
		this.autoNumber = autoNumber;
	}

	public boolean isAutoTotal()
	{
		return autoTotal;
	}

	public void setAutoTotal(boolean autoTotal)
	{
		this.autoTotal = autoTotal;
	}

	public boolean isAllowExport()
	{
		return allowExport;
	}

	public void setAllowExport(boolean allowExport)
	{
		this.allowExport = allowExport;
	}

	public boolean isAutoNumberSort()
	{
		return autoNumberSort;
	}

	public void setAutoNumberSort(boolean autoNumberSort)
	{
		this.autoNumberSort = autoNumberSort;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	public boolean isSortIcon()
	{
		return sortIcon;
	}

	public void setSortIcon(boolean sortIcon)
	{
		this.sortIcon = sortIcon;
	}

	public String getSortColumn()
	{
		return sortColumn;
	}

	public void setSortColumn(String sortColumn)
	{
		this.sortColumn = sortColumn;
	}

	public String getSortTip()
	{
		return sortTip;
	}

	public void setSortTip(String sortTip)
	{
		this.sortTip = sortTip;
	}

	public String getColumnTypes()
	{
		return columnTypes;
	}

	public void setColumnTypes(String columnTypes)
	{
		this.columnTypes = columnTypes;
	}

	public String getColumnCalculations()
	{
		return columnCalculations;
	}

	public void setColumnCalculations(String columnCalculations)
	{
		this.columnCalculations = columnCalculations;
	}

	public String getRowStyles()
	{
		return rowStyles;
	}

	public void setRowStyles(String rowStyles)
	{
		this.rowStyles = rowStyles;
	}

	public boolean isRetainRowStyleOrder()
	{
		return retainRowStyleOrder;
	}

	public void setRetainRowStyleOrder(boolean retainRowStyleOrder)
	{
		this.retainRowStyleOrder = retainRowStyleOrder;
	}

	public String getColumnStyles()
	{
		return columnStyles;
	}

	public void setColumnStyles(String columnStyles)
	{
		this.columnStyles = columnStyles;
	}

	public String getColumnAttributes()
	{
		return columnAttributes;
	}

	public void setColumnAttributes(String columnAttributes)
	{
		this.columnAttributes = columnAttributes;
	}

	public String getHighlightColor()
	{
		return highlightColor;
	}

	public void setHighlightColor(String highlightColor)
	{
		this.highlightColor = highlightColor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getBorder() {
		return border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public boolean isDisableAntiXss()
	{
		return disableAntiXss;
	}

	public void setDisableAntiXss(boolean disableAntiXss)
	{
		this.disableAntiXss = disableAntiXss;
	}

	public String getProcessOption()
	{
		return processOption;
	}

	public void setProcessOption(String processOption)
	{
		this.processOption = processOption;
	}

	/**
	 * Accessors for fileExtension sit after the rest; the order of members has no effect on
	 * behaviour.
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

}
