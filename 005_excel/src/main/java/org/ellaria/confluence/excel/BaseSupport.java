package org.ellaria.confluence.excel;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.excel.util.ExcelUtils;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.ProfileHelperAO;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;
import org.ellaria.confluence.tablesorter.TableSorter;

/**
 * Common part of the two ways of rendering a workbook (JxlSupport, PoiSupport): the macro's
 * parameters, read once per render by initialize, the source of the workbook and the table
 * sorter. One instance renders one macro.
 */
public abstract class BaseSupport {

	/**
	 * getClass, so the logger is named after the subclass.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected final ExcelMacro macro;
	protected final SettingsManager settingsManager;
	protected final PageBuilderService pageBuilderService;
	protected final BandanaManager bandanaManager;
	protected final UserAccessor userAccessor;
	protected final SubRenderer subRenderer;
	protected final I18NBean i18nBean;
	protected final String i18nKey;
	protected final I18nResolver i18nResolver;
	protected final ManageProfileService manageProfileService;

	protected TableSorter tableSorter;

	// the source: an attachment reference or server file, a URL, or a profile with its stream
	protected String file;
	protected String url;
	protected String profile;
	protected InputStream fileInputStream;

	// sheets, rows and columns
	protected String sheetString;
	protected String columnString;
	protected boolean showHidden;
	protected boolean showHiddenColumns;
	protected boolean showSheetName;
	protected boolean formatCell;
	protected boolean ignoreTrailingBlankRows;
	protected boolean ignoreTrailingBlankColumns;

	// output
	protected boolean html;
	protected boolean wikiUnrendered;
	protected boolean showWiki;
	protected boolean escape;
	protected boolean enableHyperlinks;
	protected boolean isAntiXssMode;

	// reading legacy workbooks
	protected String language;
	protected String country;
	protected String encoding;

	protected BaseSupport(ExcelMacro macro, SettingsManager settingsManager, PageBuilderService pageBuilderService, BandanaManager bandanaManager,
			UserAccessor userAccessor, SubRenderer subRenderer, I18NBean i18nBean, String i18nKey, I18nResolver i18nResolver,
			ManageProfileService manageProfileService) {
		this.macro = macro;
		this.settingsManager = settingsManager;
		this.pageBuilderService = pageBuilderService;
		this.bandanaManager = bandanaManager;
		this.userAccessor = userAccessor;
		this.subRenderer = subRenderer;
		this.i18nBean = i18nBean;
		this.i18nKey = i18nKey;
		this.i18nResolver = i18nResolver;
		this.manageProfileService = manageProfileService;
	}

	/**
	 * Reads the macro's parameters and finds the source as ExcelMacro does: "name" (with "page" and
	 * "space") or "file" names an attachment, "filename" a server file, "url" a URL, and "profile" a
	 * stored profile whose URL is opened with its credentials.
	 */
	public void initialize(MacroInfo info) throws MacroExecutionException {
		// Set up before the source is read, from the raw parameter map.
		tableSorter = ExcelUtils.setupTableSorter(info.getMacroParamsMap(), pageBuilderService);

		url = info.getMacroParams().getString("url", null);
		String name = info.getMacroParams().getString("name", null);
		String page = info.getMacroParams().getString("page", null);
		String space = info.getMacroParams().getString("space", null);
		if (StringUtils.isNotBlank(name)) {
			// name "a.xls", page "Home", space "DOC" gives "DOC:Home^a.xls". Without a page it is
			// "^a.xls", and the space is dropped too.
			file = (StringUtils.isNotBlank(page) ? (StringUtils.isNotBlank(space) ? space + ":" : "") + page : "") + "^" + name;
		} else {
			file = info.getMacroParams().getString("file", null);
		}
		String fileName = info.getMacroParams().getString("filename", null);
		// "filename" wins over "name" and "file".
		file = StringUtils.isNotBlank(fileName) ? fileName : file;
		// A url blanks any file, so helpProblemDetermination names the url. The file is settled
		// here, before a profile sets url below.
		file = StringUtils.isNotBlank(url) ? "" : file;

		// Defaults to "", never null.
		profile = info.getMacroParams().getString("profile", "");
		if (StringUtils.isNotBlank(profile)) {
			ProfileBean profileBean = manageProfileService.getProfileBeanForProfileName(profile);
			if (profileBean == null) {
				// A profile name that isn't stored fails the render.
				throw new MacroExecutionException("Profile " + profile + " is not found.");
			}
			url = ProfileHelperAO.getUrlParameter(profileBean, info, "url", null, bandanaManager, "org.ellaria.confluence.excel.allowWhitelistedUrls",
					"org.ellaria.confluence.excel.allowBlacklistDomainsOption");
			// the profile keeps its secrets encrypted
			if (StringUtils.isNotBlank(profileBean.getPassword())) {
				// Decrypted with the profile name before getUrlStream uses the credentials.
				profileBean.setPassword(EncryptDecryptHelper.getDecryptedString(profileBean.getPassword(), profile));
			}
			if (StringUtils.isNotBlank(profileBean.getAccessToken())) {
				profileBean.setAccessToken(EncryptDecryptHelper.getDecryptedString(profileBean.getAccessToken(), profile));
			}
			// The stream is opened while initializing; process reads from it.
			fileInputStream = ProfileHelperAO.getUrlStream(info, profileBean, url, settingsManager, i18nResolver, "org.ellaria.confluence.excel");
		}

		sheetString = info.getMacroParams().getString("sheets", null);
		// Trimmed, with "" as default, so never null.
		columnString = info.getMacroParams().getString("columns", "").trim();
		showHidden = ScriptUtils.getBoolean("showHidden", false, info);
		// There is no parameter of its own: hidden columns follow showHidden.
		showHiddenColumns = showHidden;
		showSheetName = ScriptUtils.getBoolean("showSheetName", false, info);
		formatCell = ScriptUtils.getBoolean("formatCell", false, info);
		ignoreTrailingBlankRows = ScriptUtils.getBoolean("ignoreTrailingBlankRows", true, info);
		ignoreTrailingBlankColumns = ScriptUtils.getBoolean("ignoreTrailingBlankColumns", true, info);

		// Any value other than "html", case ignored, turns HTML output off. Without the parameter,
		// output is HTML.
		html = "html".equalsIgnoreCase(info.getMacroParams().getString("output", "html"));
		// nothing of the macro asks for its wiki markup unrendered: it is rendered here
		wikiUnrendered = false;
		showWiki = ScriptUtils.getBoolean("showWiki", false, info);
		escape = ScriptUtils.getBoolean("escape", false, info);
		enableHyperlinks = ScriptUtils.getBoolean("hyperlinks", true, info);
		isAntiXssMode = settingsManager.getGlobalSettings().isAntiXssMode();
		// Anti-XSS can only be turned off when it is on globally, the macro asks with
		// disableAntiXss, and the security check passes. Otherwise it stays on.
		if (isAntiXssMode && ScriptUtils.getBoolean("disableAntiXss", false, info)) {
			isAntiXssMode = !MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macro.getMacroName(), info, "disableAntiXss", null);
		}

		// Trimmed, unlike country.
		language = info.getMacroParams().getString("language", "").trim();
		country = info.getMacroParams().getString("country", "");
		encoding = info.getMacroParams().getString("encoding", null);
	}

	/**
	 * Renders the workbook of the source that initialize found.
	 */
	protected abstract String process(MacroInfo info, String file, String url) throws MacroExecutionException;

	/**
	 * Column types of a legacy (JXL) sheet; JxlSupport works them out, other workbooks have none.
	 */
	protected List<String> generateColumnTypes(jxl.Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, int firstDataRowIndex) {
		return new ArrayList<String>();
	}

	/**
	 * Hidden columns of a legacy (JXL) sheet; JxlSupport counts them, other workbooks have none.
	 */
	protected int getHiddenColumnCount(jxl.Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, boolean showHidden, boolean showHiddenColumns,
			String columnString) {
		return 0;
	}

	/**
	 * A workbook that can't be read: tells where it came from and what is wrong with it.
	 *
	 * @throws MacroExecutionException always
	 */
	protected void helpProblemDetermination(MacroInfo info, Exception exception, String url) throws MacroExecutionException {
		// Names the url if there is one, else the file, else the profile.
		String source = StringUtils.isNotBlank(url) ? url : StringUtils.isNotBlank(file) ? file : profile;
		throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".unexpected.error.reading.file",
				source + " is not an Excel workbook that can be read (" + exception.getMessage() + ")"));
	}

	/**
	 * A colour component (0-255) as two hex digits: 10 gives "0A".
	 */
	protected static String int1ToHex(int value) {
		// Only the low byte counts: 256 gives "00", -1 gives "FF".
		return String.format("%02X", value & 0xFF);
	}

	/**
	 * A colour for CSS, without its "#": 255, 0, 10 gives "FF000A".
	 */
	protected static String toBrowserHexValue(int red, int green, int blue) {
		return int1ToHex(red) + int1ToHex(green) + int1ToHex(blue);
	}

	/**
	 * The rows and cells of the table after its opening tag, which ends at endMark; the styles of
	 * rows and columns are applied in the browser by the table sorter.
	 */
	protected String appendRowColStyles(MacroInfo info, String output, int endMark) {
		// endMark is the index of the last character of the opening tag, so +1 skips it. With -1
		// the whole output is returned.
		return output.substring(endMark + 1);
	}
}
