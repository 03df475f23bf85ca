/*
 * Post-processes the rich-text body of the table-plus macro. It finds each HTML table, rewrites
 * its opening tag with an id, standard attributes and passed-through macro parameters, and applies
 * column and row styles. It then appends the sorter's date-function script and one script block
 * covering every table. execute walks the body table by table and calls processTable for each,
 * then addJavascriptHtml. The instance field tableId carries the id chosen for the current table
 * from execute into processTable, so it must be set before each processTable call.
 */
package org.ellaria.confluence.table;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.Constants;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.TableStyleHelper;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.util.Util;
import org.ellaria.confluence.tablesorter.TableSorter;
import org.ellaria.confluence.tablesorter.TableUtil;

public class TablePlusMacro extends LicensedScriptMacro {
	protected final boolean EXEMPT_DEVELOPER_LICENSE = true;
	
    protected final PageBuilderService pageBuilderService;
    protected final SubRenderer subRenderer;
    
	protected final BandanaManager bandanaManager;
	protected final UserAccessor userAccessor;
	protected final I18nResolver i18nResolver;
	protected GlobalConfigService configService;
	
    protected static final String HTML_TABLE_START = "<table";
    /**
     * Length of "<table" (six characters), used to slice off the tag name and keep only the
     * attributes that follow it.
     */
    protected static final int HTML_TABLE_START_LENGTH = HTML_TABLE_START.length();
    protected static final RenderMode RENDER_MODE = RenderMode.allow(1028L);
    /**
     * Groups capture the leading whitespace plus id= and the opening quote, the id value, and the
     * closing quote. This lets replaceFirst swap only the value: " id='a'" becomes " id='" + newId
     * + "'".
     */
    protected static final Pattern ID_ATTRIBUTE_PATTERN = Pattern.compile("(\\sid=['\"])([^'\"]*)(['\"])");
    /**
     * Matches a double-quoted id attribute without spaces. findTableId strips the leading id=" and
     * the trailing quote from the match.
     */
    protected static final Pattern TABLE_ID_ATTRIBUTE_PATTERN = Pattern.compile("id=\"\\S*\"");
    /**
     * Matches an opening table tag up to, but not including, its closing '>', so text appended
     * after the match still lands inside the tag.
     */
    protected static final Pattern TABLE_START_PATTERN = Pattern.compile("<table[^>]*");
    /**
     * An attribute name must start with a letter and continue with letters, digits, hyphen,
     * underscore, colon or dot.
     */
    private static final Pattern ATTRIBUTE_NAME_PATTERN = Pattern.compile("[A-Za-z][-A-Za-z0-9_:.]*");

    @Inject
    protected TablePlusMacro(@ComponentImport SettingsManager settingsManager, 
    		@ComponentImport BootstrapManager bootstrapManager,
    		@ComponentImport PageTemplateManager templateManager,
    		@ComponentImport SpaceManager spaceManager,
    		@ComponentImport PageManager pageManager, 
    		@ComponentImport PermissionManager permissionManager, 
    		@ComponentImport AttachmentManager attachmentManager,
    		@ComponentImport LocaleManager localeManager, 
    		@ComponentImport I18NBeanFactory i18NBeanFactory,
    		@ComponentImport PluginLicenseManager licenseManager, 
		 	@ComponentImport PageBuilderService pageBuilderService,
		 	@ComponentImport XhtmlContent xhtmlContent,
		 	@ComponentImport SubRenderer subRenderer,
		 	BandanaManager bandanaManager,
		 	UserAccessor userAccessor,
		 	I18nResolver i18nResolver,
		 	GlobalConfigService configService) {
    	
	    super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, 
	        permissionManager, attachmentManager, localeManager, i18NBeanFactory, 
	        licenseManager, xhtmlContent);
		this.pageBuilderService = pageBuilderService;
	    this.subRenderer = subRenderer;
	    
	    this.bandanaManager = bandanaManager;
	    this.userAccessor = userAccessor;
	    this.i18nResolver = i18nResolver;
	    this.configService = configService;
    }

    protected boolean exemptDeveloperLicense() {
    	return true;
    }
    
    protected String getExtension() {
        return "";
    }

	protected String getMacroName() {
	    return "table-plus";
	}

	/**
	 * Rich-text body, so the macro body holds markup with table elements for execute to scan.
	 */
	public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * Per-call state shared by execute and processTable. execute clears it at the start and after
     * each table. null or blank means no id was requested for the current table.
     */
    private String tableId = null;

    protected String execute(MacroInfo info) throws MacroExecutionException {
    	validateLicense(licenseManager);
    	
    	// Clears any id left over from a previous call.
    	tableId = null;

        try {
			Map<String, String> tablePropertiesMap = Util.getTablePropertiesWithMSCheck(
					info, getMacroName(), bandanaManager, userAccessor);
    		TableSorter tableSorter = TableUtil.setupTableSorter(tablePropertiesMap, pageBuilderService);
    		
    		// The sort tip is resolved through getStringOrTranlation with the sortTip translation
    		// key and set back on the sorter.
    		tableSorter = TableUtil.updateSortTip(tableSorter, 
    				getStringOrTranlation(tableSorter.getSortTip(), "@org.ellaria.confluence.table.sortTip"));

    		//determine if need to apply css/sort on all tables in this macro block.
    		String rendered = info.getMacroBody();
            // Defaults to true. When false, only the first table is processed and the rest of the
            // body is copied unchanged.
            boolean multiple = ScriptUtils.getBoolean("multiple", true, info);
            // The id parameter is a comma-separated list matched to tables by position. For
            // example, "a,,b" gives the first table id a, no requested id to the second, and b to
            // the third. A missing parameter yields a single empty entry.
            String[] idList = info.getMacroParams().getString("id", "").split(",");
            
            StringBuilder builder = new StringBuilder(rendered.length());
            int startTableIndex = ScriptUtils.findTableIndex(rendered, 0);
            int endTableIndex = ScriptUtils.findMatchedEndTableIndex(
                    rendered, startTableIndex);
            
            log.debug("first start table: {}, end table: {}", startTableIndex, endTableIndex);
            int tableIdIndex = 0;
            // Text before the first table is copied unchanged.
            builder.append(rendered.substring(0, startTableIndex));
            while (startTableIndex < rendered.length()) {
            	// Blank or out-of-range entries leave tableId null, so processTable keeps the
            	// table's own id or generates one.
            	if (tableIdIndex < idList.length && idList[tableIdIndex].trim().length() > 0) {
            		// Encoded because the value is written into an HTML attribute.
            		tableId = HtmlUtil.htmlEncode(idList[tableIdIndex].trim());
            	}
            	// Advances for every table, even without an id, so list positions stay aligned
            	// with table order.
            	tableIdIndex ++;
            	
            	//updating the table by applying the css classes & sort icons
            	builder.append(processTable(info, tableSorter, 
            			rendered.substring(startTableIndex, endTableIndex)));
            	log.debug("tableId:" + tableId);

            	//search for the start index of the next table (if need to process all)
            	startTableIndex = multiple ? 
            			ScriptUtils.findTableIndex(rendered, endTableIndex) : rendered.length();
            	
                String dataBetweenTable = rendered.substring(endTableIndex, startTableIndex);
            	builder.append(dataBetweenTable);
            	
            	if(startTableIndex >= rendered.length()) {
            		break; //break the loop, if all the table processed.
            	} 
            	endTableIndex = ScriptUtils.findMatchedEndTableIndex(rendered, 
            			startTableIndex + Constants.END_TABLE.length());
                // Clamps the end index so the next substring cannot run past the body.
                if(endTableIndex > rendered.length()) {
                	endTableIndex = rendered.length();
                } 

                log.debug("start table: {}, end table: {}", startTableIndex, endTableIndex);
                // Prevents an id meant for one table from being applied to the next.
                tableId = null;
            } 

    		// Scripts are appended only after all tables are written, so addJavascriptHtml sees
    		// every rewritten table tag.
    		builder.append(tableSorter.getJavaScriptForDateFunctions());
    		addJavascriptHtml(builder, tableSorter);
            
    		return builder.toString();

        } catch (Exception e) {
        	// Any failure is logged together with the raw body and rethrown as a
        	// MacroExecutionException carrying the exception's text.
        	log.error(info.getMacroBody(), e);
            throw new MacroExecutionException("Unexpected program error: " + e.toString());
        }
    }

	/**
	 * Scans every opening table tag in the finished output, including tables in the text between
	 * processed ones. A tag without a double-quoted id gets "TBL" plus a unique number appended
	 * inside it; for example, <table class="x" becomes <table class="x" id="TBL42". The collected
	 * ids, in document order, are passed to the sorter for one combined script block.
	 */
	private void addJavascriptHtml(StringBuilder tableHtml, TableSorter tableSorter) {
        Matcher matcher = TABLE_START_PATTERN.matcher(tableHtml);
        ArrayList<String> idList = new ArrayList<String>();
        while(matcher.find()) {
            String matchedStr = matcher.group(0);
            String tableIdStr = findTableId(matchedStr);
            if(tableIdStr.isEmpty()) {
                tableIdStr = "TBL" + Long.toString(ScriptUtils.getUniqueId());
                tableHtml.replace(matcher.start(), matcher.end(), matchedStr + " id=\"" + tableIdStr + "\"");
            } 
            idList.add(tableIdStr);
        }
        tableHtml.append(tableSorter.getJavaScriptHtmlMultiple(idList));
    }

    /**
     * Returns the id value, or an empty string when there is none. For example, id="t1" yields
     * substring(4, 6), which is t1.
     */
    private String findTableId(String tableTag) {
		Matcher matcher = TABLE_ID_ATTRIBUTE_PATTERN.matcher(tableTag);
		String tableId = "";
		if(matcher.find()) {
		    String tableIdStr = matcher.group(0);
			tableId = tableIdStr.substring(4, tableIdStr.length()-1);
		}
		return tableId;
	}

	/**
	 * Splits one table at its first '>' into opening-tag attributes and the rest. If the '>' is
	 * missing or is the first character, the table is returned unchanged.
	 */
	protected String processTable(MacroInfo info, 
    		TableSorter tableSorter, String htmlTableStr)
    		throws MacroExecutionException {

        int endMark = htmlTableStr.indexOf('>');
        if (endMark > 0) {
            StringBuilder builder = new StringBuilder();

            String originalTableId = "";
            String otherTableAttributes = htmlTableStr.substring(HTML_TABLE_START_LENGTH, endMark);
            Matcher matcher = ID_ATTRIBUTE_PATTERN.matcher(otherTableAttributes);
            // If the table already has an id and one was requested, the value is replaced and
            // tableId becomes empty, so the id lives only in the kept attributes. If none was
            // requested, the table keeps its own id.
            if(matcher.find()) {
                if(!StringUtils.isBlank(tableId)) {
                    originalTableId = tableId;
                    otherTableAttributes = matcher.replaceFirst("$1"+tableId+"$3");
                    tableId = "";
                } 
            } else {
                // A table without an id attribute gets the requested id, or a generated "TBL" plus
                // unique number.
                if(StringUtils.isBlank(tableId)) {
                    tableId = "TBL" + Long.toString(ScriptUtils.getUniqueId());
                }
            }

            boolean applyParameters = true;
            TableStyleHelper tableStyleHelper = new TableStyleHelper();
    		// The new opening tag combines the standard table markup for tableId with the
    		// passed-through parameters, followed by the table's original remaining attributes.
    		builder.append(ScriptUtils.getStandardTableHtml(
    				info, tableId, getOtherParameters(info) + otherTableAttributes, applyParameters));
    		
    		// Column styles are emitted before the body unless applyColStyleToCell is true; it
    		// defaults to false.
    		if(!info.getMacroParams().getBoolean("applyColStyleToCell", false))
    			builder.append(tableStyleHelper.constructColumnStyleHtml(ScriptUtils.getStyles(info, "columnStyles")));
    		
    		// Row styles are applied to the table body unless applyRowStyleToCell is true, in
    		// which case the body is copied unchanged.
    		if(!info.getMacroParams().getBoolean("applyRowStyleToCell", false)){
    			builder.append(tableStyleHelper.modifyTableRowStyles(htmlTableStr.substring(endMark + 1),
    					ScriptUtils.getStyles(info, "rowStyles"),
    				tableSorter.getHeading(), false));
    		} else {
    			builder.append(htmlTableStr.substring(endMark + 1));
    		}

            return builder.toString();
        }
        
        log.debug("Couldn't find the end of table tag: >");
        return htmlTableStr;
    }
	
	protected String getOtherParameters(MacroInfo info) {
		Map<String, String> parameters = info.getMacroParamsMap();
		StringBuilder output = new StringBuilder();
		
		for (String key : parameters.keySet()) {
			if(key != null) {
				key = key.trim();
				if(key.length() != 0
						&& !key.equalsIgnoreCase("multiple")
						&& !key.equalsIgnoreCase("heading")
						&& !key.equalsIgnoreCase("footing")
						&& !key.equalsIgnoreCase("columnTypes")
						&& !key.equalsIgnoreCase("highlightColor")
						&& !key.equalsIgnoreCase("highlightRow")
						&& !key.equalsIgnoreCase("enableHighlighting")
						&& !key.equalsIgnoreCase("enableSorting")
						&& !key.equalsIgnoreCase("sortTip")
						&& !key.equalsIgnoreCase("sortIcon")
						&& !key.equalsIgnoreCase("sortColumn")
						&& !key.equalsIgnoreCase("sortDescending")
						&& !key.equalsIgnoreCase("autoTotal")
						&& !key.equalsIgnoreCase("autoNumber")
						&& !key.equalsIgnoreCase("autoNumberSort")
						&& !key.equalsIgnoreCase("allowExport")
						&& !key.equalsIgnoreCase("columnAttributes")
						&& !key.equalsIgnoreCase("enableHeadingAttributes")
						&& !key.equalsIgnoreCase("totalRow")
						&& !key.equalsIgnoreCase("class")
						&& !key.equalsIgnoreCase("style")
						&& !key.equalsIgnoreCase("rowStyles")
						&& !key.equalsIgnoreCase("columnStyles")
						&& !key.equalsIgnoreCase("columnCalculations")
						&& !key.equalsIgnoreCase("retainRowStyleOrder")
						&& !key.equalsIgnoreCase("applyRowStyleToCell")
						&& !key.equalsIgnoreCase("applyColStyleToCell")
						&& !key.equalsIgnoreCase("width")
						&& !key.equalsIgnoreCase("border")
						&& !key.equalsIgnoreCase("id")
						&& !key.equalsIgnoreCase("0")
						&& !key.startsWith(":")
						&& !key.startsWith("atlassian-")
						&& !key.equals("@body")
						&& isAllowedAttributeName(key))
				{
					// Both name and value are HTML-encoded and the value is double-quoted.
					output.append(" ").append(HtmlUtil.htmlEncode(key)).append("=").append("\"").append(HtmlUtil.htmlEncode(parameters.get(key))).append("\"");
				}
			}
		}
		return output.toString();
	}

	/**
	 * Requires the attribute-name pattern and rejects any name beginning with "on" in any case.
	 * This excludes onclick or ONLOAD, and also names such as "once"; "1abc" fails the pattern.
	 */
	private static boolean isAllowedAttributeName(String key) {
		return ATTRIBUTE_NAME_PATTERN.matcher(key).matches()
				&& !key.regionMatches(true, 0, "on", 0, 2);
	}
}
