/*
 * Backs the plugin's global configuration page. Setters receive the submitted form values, save()
 * writes each of them into Confluence's global Bandana context, and the getters read the stored
 * values back for display, putting in a default when nothing is stored. A save goes ahead only
 * outside read-only mode and when the request carries confirm=true. It then calls the six save
 * methods in turn and collects an action error for each one that fails. The public fields hold
 * both the submitted form state and the last value read, so getters and setters share them. The
 * page also lists profiles sorted by name and checks administrator permission.
 */
package org.ellaria.confluence.excel.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.excel.bean.GlobalConfigBean;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.excel.util.ExcelUtils;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.TableHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class ConfigureAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * isLegacy compares against OPTION_LEGACY ignoring case, and getProcessOption falls back to
	 * it. FILE_SIZE is the string returned when no file size is stored.
	 */
	public static final String OPTION_LEGACY = "Legacy";
	public static final String OPTION_CURRENT = "Current";
	public static final String FILE_SIZE = "1";

	/**
	 * Each field holds either the value its setter received or the value its getter last read.
	 * Calling a getter replaces a submitted value with the stored one, so a getter must not run
	 * between a setter and the matching save.
	 */
	public String processOption;
	public String confirm;
	public String fileSize;
	public String maxRowsLimit;
	public String allowWhitelistedUrls;
	public String sendStatistics;
	public String blacklistDomains;
	@ComponentImport
	private PluginLicenseManager pluginLicenseManager;

	@ComponentImport
	private LicenseHandler licenseHandler;

	@ComponentImport
	private HostLicenseInformation upmHostLicenseInformation;

	/**
	 * Built on first use by getCompatibilityHostLicenseInformation from the injected host license
	 * information and license handler.
	 */
	private com.atlassian.upm.datacentercompatibility.HostLicenseInformation compatibilityHostLicenseInformation;

	/**
	 * Resolves to this class's package name. For example, the suffix .settings-saved gives the
	 * message key org.ellaria.confluence.excel.config.settings-saved.
	 */
	private final String I18N_PREFIX_KEY = ConfigureAction.class.getPackage().getName();

	protected BandanaManager bandanaManager;

	/**
	 * Stays null until setBootstrapManager runs, and getConfluenceHome dereferences it without a
	 * check.
	 */
	protected BootstrapManager bootstrapManager = null;

	private ManageProfileService manageProfileService;

	@ParameterSafe
	public void setManageProfileService(ManageProfileService manageProfileService) {
		this.manageProfileService = manageProfileService;
	}

	@ParameterSafe
	public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	@ParameterSafe
	public void setLicenseHandler(LicenseHandler licenseHandler) {
		this.licenseHandler = licenseHandler;
	}

	@ParameterSafe
	public void setHostLicenseInformation(final HostLicenseInformation upmHostLicenseInformation) {
		this.upmHostLicenseInformation = upmHostLicenseInformation;
	}

	@ParameterSafe
	public com.atlassian.upm.datacentercompatibility.HostLicenseInformation getCompatibilityHostLicenseInformation() {
		// The wrapper is created once and cached, so later calls return the same instance.
		if (compatibilityHostLicenseInformation == null) {
			compatibilityHostLicenseInformation = new CompatibilityHostLicenseInformation(
					upmHostLicenseInformation,
					licenseHandler);
		}

		return compatibilityHostLicenseInformation;
	}

	@ParameterSafe
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}

	@ParameterSafe
	public String getActionName(String fullClassName) {
		// The class-name argument is ignored, and the same localised label is returned for any
		// input.
		return getText("org.ellaria.confluence.excel.configure");
	}

	@ParameterSafe
	public String getConfluenceHome() {
		return this.bootstrapManager.getConfluenceHome();
	}

	public String input() {
		return "input";
	}

	public boolean isReadOnly() {
		return ScriptUtils.isReadOnly();
	}

	/**
	 * Save config to bandana
	 */
	@SuppressWarnings("deprecation")
	public String save() throws Exception {
		String result = "success";
		String errorMessage = null;
		ExcelUtils.getConfigValue(this.bandanaManager, "org.ellaria.confluence.excel.sendStatistics", true);
		// Read-only mode is tested first, so nothing is read from the request or written to the
		// store while read-only.
		if (ScriptUtils.isReadOnly()) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".readonly-warning-message"));
			return "error";
		}
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		// confirm is read straight from the servlet request, overwriting anything the setter
		// stored. Only the exact string "true" proceeds: "TRUE" or a missing parameter ends in the
		// could-not-save error.
		this.confirm = request.getParameter("confirm");
		log.debug("confirm: {}",this.confirm);
		try {
			// Every save method runs even after an earlier one fails, so one submission can report
			// several errors. The result only ever moves from success to error.
			if ("true".equals(this.confirm)) {
				if (!this.saveProcessOption())
					result = "error";
				if (!this.saveFileSize())
					result = "error";
				if (!this.saveMaxRowsLimit())
					result = "error";
				if (!this.saveAllowWhitelistedUrls())
					result = "error";
				if (!this.saveSendStatistics())
					result = "error";
				if (!this.saveBlacklistDomains())
					result = "error";
				// The saved message appears only when all six saves succeeded.
				if (result.equals("success"))
					this.addActionMessage(getText(this.I18N_PREFIX_KEY + ".settings-saved"));
			} else {
				errorMessage = getText(this.I18N_PREFIX_KEY + ".error-setting-could-not-saved");
				this.addActionError(errorMessage);
				result = "error";
			}
		} finally {
			log.debug("configuration result is {} ",result);
		}
		return result;
	}

	/*************************************************************************************
	 * GETSET
	 *************************************************************************************/

	@ParameterSafe
	public String getProcessOption() {

		// Reads the store on every call and overwrites the field. If the read throws, an action
		// error is added and the field keeps its earlier value. A null at that point becomes
		// Legacy.
		try {
			this.processOption = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.processOption");
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".unable-to-retrieve-previous-process-option"));
		}
		if (this.processOption == null)
			this.processOption = this.OPTION_LEGACY;
		log.debug("retrieved load text option: {}",this.processOption);
		return this.processOption;

	}

	@ParameterSafe
	public void setProcessOption(String processOption) {
		this.processOption = processOption;
	}

	/**
	 * Save load text option to bandana
	 *
	 * @return success or failure
	 */
	public boolean saveProcessOption() {
		// Writes the field exactly as it stands, with no validation of the option's value.
		boolean success = true;
		log.debug("saving: {}", this.processOption);
		try {
			this.bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.processOption",
					this.processOption);
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".cannot-store-process-option"));
			success = false;
		}
		return success;
	}

	@ParameterSafe
	public String getFileSize() {
		try {
			this.fileSize = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.fileSize");
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".unable-to-retrieve-previous-file-size"));
		}
		// A missing size is shown as "1". The value is kept and returned as a string, never parsed
		// here.
		if (this.fileSize == null)
			this.fileSize = FILE_SIZE;
		log.debug("retrieved fileSize: {}",this.fileSize);
		return this.fileSize;

	}

	@ParameterSafe
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Save file size to bandana
	 *
	 * @return success or failure
	 */
	public boolean saveFileSize() {
		boolean success = true;
		log.debug("saving: {}",this.fileSize);
		try {
			this.bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.fileSize",
					this.fileSize);
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".cannot-store-file-size"));
			success = false;
		}
		return success;
	}

	@ParameterSafe
	public String getMaxRowsLimit() {
		try {
			this.maxRowsLimit = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.maxRowsLimit");
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".unable-to-retrieve-maxrows-limit"));
		}
		// An unset limit is shown as an empty string rather than a number.
		if (this.maxRowsLimit == null)
			this.maxRowsLimit = "";
		log.debug("retrieved maxRowsLimit: {}", this.maxRowsLimit);
		return this.maxRowsLimit;
	}

	@ParameterSafe
	public void setMaxRowsLimit(String maxRowsLimit) {
		this.maxRowsLimit = maxRowsLimit;
	}

	/**
	 * Save Max Rows Limit to bandana
	 *
	 * @return success or failure
	 */
	private boolean saveMaxRowsLimit() {
		boolean success = true;
		log.debug("saving: {}", this.maxRowsLimit);
		try {
			// A blank value (null, empty or spaces only) is stored as is, replacing any earlier
			// limit.
			if (StringUtils.isBlank(this.maxRowsLimit)) {
				this.bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.maxRowsLimit", this.maxRowsLimit);
			}else if(StringUtils.isNotBlank(this.maxRowsLimit) && StringUtils.isNumeric(this.maxRowsLimit)){
				Integer.parseInt(this.maxRowsLimit);
				this.bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.maxRowsLimit", this.maxRowsLimit);
			}else if (!StringUtils.isBlank(this.maxRowsLimit) && Integer.valueOf(this.maxRowsLimit) < 0) {
				this.addActionError(getText(this.I18N_PREFIX_KEY + ".maximum-row-limit-mustbe-positive-number"));
				success = false;
			} 
		} catch (NumberFormatException exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".maximum-row-limit-please-enter-valid-integer"));
			success = false;
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".cannot-store-max-rows-limit"));
			success = false;
		}
		return success;
	}


	/**
	 * Whether the current user has application administration permission.
	 *
	 * @return <code>true</code> if the active user is an administrator.
	 */
	public boolean isPermitted() {
		// Checks whether the user bound to the current thread holds ADMINISTER over the whole
		// application.
		return this.permissionManager.hasPermission(
				(TableHelper.isVersionAtLeast("8.8") ? (User) AuthenticatedUserThreadLocal.get() : (User) AuthenticatedUserThreadLocal.get()),
				Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
	}

	/**
	 * Getter for property 'legacy'.
	 *
	 * @return Value for property 'legacy'.
	 */
	public boolean isLegacy() {
		// Goes through getProcessOption, so it tests the stored option, which defaults to Legacy.
		// Because the comparison ignores case, "legacy" also counts.
		return getProcessOption().equalsIgnoreCase(this.OPTION_LEGACY);
	}

	@ParameterSafe
	private GlobalConfigBean setGlobalConfigBean() {
		// Each getter here reads the store afresh, so the bean reflects saved values rather than
		// just-submitted ones. Any failed read adds an action error.
		GlobalConfigBean globalConfigBean = new GlobalConfigBean();
		globalConfigBean.setProcessOption(getProcessOption());
		globalConfigBean.setFileSize(getFileSize());
		globalConfigBean.setMaxRowsLimit(getMaxRowsLimit());
		globalConfigBean.setAllowWhitelistURL(isAllowWhitelistsEnabled());
		globalConfigBean.setSendStatistics(isStatisticsEnabled());
		globalConfigBean.setBlacklistDomains(isBlacklistEnabled());
		return globalConfigBean;
	}

	public boolean isAllowWhitelistsEnabled() {

		// Toggles are stored as strings, and only "on" in any letter case counts as enabled. A
		// missing value defaults to "off" through the getter.
		return this.getAllowWhitelistedUrls().equalsIgnoreCase("on");
	}

	public boolean isBlacklistEnabled() {
		return this.getBlacklistDomains().equalsIgnoreCase("on");
	}

	public boolean isStatisticsEnabled() {
		// Statistics default to "on", so this is true until a value has been saved.
		return this.getSendStatistics().equalsIgnoreCase("on");
	}

	@ParameterSafe
	public String getAllowWhitelistedUrls() {

		try {
			this.allowWhitelistedUrls = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.allowWhitelistedUrls");
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".unable-to-retrieve-previous-allowWhitelistedUrls"));
		}

		if (this.allowWhitelistedUrls == null)
			this.allowWhitelistedUrls = "off";

		log.debug("retrieved allowWhitelistedUrls: {}", this.allowWhitelistedUrls);

		return this.allowWhitelistedUrls;
	}

	/**
	 * Save allowWhitelistedUrls to bandana
	 *
	 * @return success or failure
	 */
	public boolean saveAllowWhitelistedUrls() {
		boolean success = true;
		log.debug("saving: {}", this.allowWhitelistedUrls);
		try {
			// A null field is written as it stands here, whereas the statistics and blacklist
			// saves first turn null into "off".
			this.bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.allowWhitelistedUrls",
					this.allowWhitelistedUrls);
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".cannot-store-allowWhitelistedUrls"));
			success = false;
		}

		return success;
	}

	@ParameterSafe
	public String getSendStatistics() {
		try {
			this.sendStatistics = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.sendStatistics");
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".unable-to-retrieve-previous-sendStatistics"));
		}

		// Unlike the other toggles, statistics count as on when nothing has been stored yet.
		if (this.sendStatistics == null)
			this.sendStatistics = "on";
		log.debug("retrieved sendStatistics: {}",this.sendStatistics);
		return this.sendStatistics;
	}

	/**
	 * Save sendStatistics to bandana
	 *
	 * @return success or failure
	 */
	public boolean saveSendStatistics() {
		boolean success = true;
		log.debug("saving: {}", this.sendStatistics);
		try {
			// A field still null at save time means no value reached the setter, and it is stored
			// as "off". After the first such save, the "on" read default no longer applies.
			if (this.sendStatistics == null) {
				this.sendStatistics ="off";
			}
			this.bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.sendStatistics",
					this.sendStatistics);

		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".cannot-store-sendStatistics"));
			success = false;
		}

		return success;
	}

	@ParameterSafe
	public String getBlacklistDomains() {
		try {
			// The field is stored under the allowBlacklistDomainsOption key. saveBlacklistDomains
			// writes the same key, so the two must stay in step.
			this.blacklistDomains = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.allowBlacklistDomainsOption");
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".unable-to-retrieve-previous-blacklistDomains"));
		}
		if (this.blacklistDomains == null) {
			this.blacklistDomains = "off";
		}
		log.debug("retrieved blacklistDomains: {}", this.blacklistDomains);
		return this.blacklistDomains;
	}

	/**
	 * Save blacklistDomains to bandana
	 *
	 * @return success or failure
	 */
	public boolean saveBlacklistDomains() {
		boolean success = true;
		log.debug("saving: {}", this.blacklistDomains);
		try {
			// A missing submitted value is stored as "off", matching the getter's default.
			if (this.blacklistDomains == null) {
				this.blacklistDomains = "off";
			}
			this.bandanaManager.setValue(new ConfluenceBandanaContext(),
					"org.ellaria.confluence.excel.allowBlacklistDomainsOption", this.blacklistDomains);
		} catch (Exception exception) {
			this.addActionError(getText(this.I18N_PREFIX_KEY + ".cannot-store-blacklistDomains"));
			success = false;
		}

		return success;
	}

	@ParameterSafe
	public void setAllowWhitelistedUrls(String allowWhitelistedUrls) {
		this.allowWhitelistedUrls = allowWhitelistedUrls;
	}

	@ParameterSafe
	public void setSendStatistics(String sendStatistics) {
		this.sendStatistics = sendStatistics;
	}

	@ParameterSafe
	public void setBlacklistDomains(String blacklistDomains) {
		this.blacklistDomains = blacklistDomains;
	}

	/**
	 * @return profilesList sorted by profile name
	 */
	@ParameterSafe
	public List<ProfileBean> getProfilesList() {
		// Starts empty, so a failed lookup still yields an empty, sortable list after the error is
		// logged.
		ArrayList<ProfileBean> profilesList = new ArrayList<ProfileBean>();
		try {

			profilesList = ExcelUtils
					.getProfileBeansFromEntities(this.manageProfileService.getProfiles());
		} catch (Exception e) {
			this.addActionError(getText("org.ellaria.confluence.excel.unableto-retrieve-profileslist-please-tryagain"));
			log.error(e.getMessage(),e);
		}

		// Sorts in place with String.compareTo, which is case-sensitive, so "Zeta" comes before
		// "alpha". Every profile must have a non-null name or the comparison throws.
		Collections.sort(profilesList, new Comparator<ProfileBean>() {
			@Override
			public int compare(ProfileBean profileBean1, ProfileBean profileBean2) {
				return profileBean1.getProfileName().compareTo(profileBean2.getProfileName());
			}
		});
		return profilesList;
	}

}
