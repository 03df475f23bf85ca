/*
 * Backs the global settings page: input loads the stored GlobalConfigEntity through
 * GlobalConfigService into globalConfig, and each get method copies a stored setting into its
 * public field, falling back to the field's initial value when nothing is loaded. save re-reads
 * the stored config, builds a GlobalConfigBean from stored or default values overlaid with request
 * parameters, and adds or updates it unless the instance is read-only; restoreDefaults removes it.
 * Connection profiles and an attachment counter are read from Bandana through a static
 * BandanaManager that setBandanaManager must set first.
 */
package org.ellaria.confluence.table.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.table.ao.domain.GlobalConfigBean;
import org.ellaria.confluence.table.ao.entity.GlobalConfigEntity;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.bean.ProfileBean;

/**
 * Action behind the global configuration page. Several managers are static, so they are shared by
 * every instance of this action instead of being held per request.
 */
public class ConfigureGlobalConfigAction extends ConfluenceActionSupport {
    private static final long serialVersionUID = 1L;

    protected static final Logger log = LoggerFactory.getLogger(ConfigureGlobalConfigAction.class);

    /**
     * Resolves to the package name org.ellaria.confluence.table.config, which getMap prepends to
     * its message keys.
     */
    private final String I18N_PREFIX_KEY = ConfigureGlobalConfigAction.class.getPackage().getName();

    /**
     * Bandana key under which the map of profile name to encoded profile parameters is kept;
     * getProfilesList reads through getMap with it.
     */
    protected static final String PROFILE_MAP_BANDANA_KEY = "org.ellaria.confluence.table.profile";

    protected PluginLicenseManager licenseManager;

    /**
     * Static, so a setter call on any instance replaces the value seen by all instances.
     */
    @ComponentImport
    private static SpaceManager spaceManager;

    @ComponentImport
    private static PageManager pageManager;

    @ComponentImport
    private static AttachmentManager attachmentManager;

    /** Global config service */
    private GlobalConfigService configService;

    /** Global config */
    private GlobalConfigEntity globalConfig = null;

    /** Allow whitelisted URLs */
    public boolean allowWhitelistedUrls = false;

    /** Send statistics */
    public boolean sendStatistics = true;

    /** Blacklist domains */
    public boolean blacklistDomains = false;

    /** Default allowJavascript setting */
    public boolean allowJavascript = true;

    /** Default allowJavaScriptWarning setting */
    public boolean allowJavaScriptWarning = true;

    /** Disable update for Read-Only*/
    public boolean readOnly = false;

    /**
     * Returned by getGlobalConfigMaximumAttachments whenever no config is loaded or the stored
     * maximum is null.
     */
    public Long maximumAttachment = 1000l;

    @ComponentImport
    LicenseHandler licenseHandler;

    @ComponentImport
    private HostLicenseInformation upmHostLicenseInformation;

    /**
     * Built lazily by getCompatibilityHostLicenseInformation and then reused for the life of this
     * action instance.
     */
    private com.atlassian.upm.datacentercompatibility.HostLicenseInformation compatibilityHostLicenseInformation;

    /**
     * getInstanceAttachment is static and dereferences this field, so it fails unless
     * setBandanaManager has already run on some instance.
     */
    @ComponentImport
    protected static BandanaManager bandanaManager;

    public static String getProfileMapBandanaKey() {

        return PROFILE_MAP_BANDANA_KEY;
    }

    /**
     * Initial load
     */
    @Override
    public String input() {
        try {
            // Only fetches when nothing is cached yet; on failure the error is logged and the page
            // still renders, with the getters returning the field defaults.
            if (globalConfig == null) {
                globalConfig = configService.getGlobalConfig();
            }
        } catch (Exception e) {
            log.error("Unexpected error ", e);
        }
        return INPUT;
    }

    /**
     * Stores global configuration
     */
    public String save() throws Exception {
        // result starts as success and is only replaced with error by the failure branches below.
        String result = "success";
        String errorMessage = "";
        // refreshes sendStatistics from the stored config
        getSendStatistics();
        try {
            // Re-read on every save so buildConfigBean starts from the currently stored values
            // rather than from those loaded when the page was shown.
            globalConfig = configService.getGlobalConfig();
            // In read-only mode nothing is written, and the warning is added as an action error
            // while result stays success.
            if (!isReadOnly()) {
                errorMessage = (getI18n().getText("org.ellaria.confluence.table.error.settings.save"));
                // A stored config is updated in place; with none stored yet, a new one is added.
                if (globalConfig != null) {
                    globalConfig =
                            configService.updateGlobalConfig(buildConfigBean());
                } else {
                    globalConfig =
                            configService.addGlobalConfig(buildConfigBean());
                }
                // A null return from the service is treated as a failed write and reported through
                // the save error message.
                if (globalConfig == null || !result.equals("success")) {
                    addActionError(errorMessage);
                    result = "error";
                }
            } else {
                errorMessage = (getI18n().getText("org.ellaria.confluence.table.config.readonly-warning-message"));
                addActionError(errorMessage);
            }
        } catch (Exception e) {
            log.error("Error saving configuration", e);
            errorMessage = (getI18n().getText("org.ellaria.confluence.table.error.settings.save"));
            addActionError(errorMessage);
            result = "error";
        }

        return result;
    }

    /**
     * @return sendStatistics - Allow Statistics
     */
    public boolean getSendStatistics() {
        // If the service throws while reading, the field keeps its previous value, so the page
        // still shows a setting alongside the action error.
        try {
            if (globalConfig != null) {
                sendStatistics = globalConfig.getSendStatistics();
            }
        } catch (Exception exception) {
            log.error("Exception while retrieving SendStatistics : {}", exception.getMessage());
            addActionError(getI18n().getText("org.ellaria.confluence.table.error.settings.sendStatistics"));
        }
        log.debug("retrieved sendStatistics: {}", sendStatistics);
        return sendStatistics;
    }

    public boolean getAllowWhitelistedUrls() {
        try {
            if (globalConfig != null) {
                allowWhitelistedUrls = globalConfig.getAllowWhitelistedUrls();
            }
        } catch (Exception exception) {
            log.error("Exception while retrieving allowWhitelistedUrls : {}", exception.getMessage());
            addActionError(getI18n().getText("org.ellaria.confluence.table.error.settings.allowWhitelistedUrls"));
        }
        log.debug("retrieved allowWhitelistedUrls: {}", allowWhitelistedUrls);
        return allowWhitelistedUrls;
    }

    public Long getGlobalConfigMaximumAttachments() {
        try {
            // The null check on the Long keeps the default of 1000 instead of exposing a null when
            // the stored row has no maximum.
            if (globalConfig != null && globalConfig.getMaximumAttachments() != null) {
                maximumAttachment = globalConfig.getMaximumAttachments();
            }
        } catch (Exception exception) {
            log.error("Exception while retrieving maximumAttachments : {}", exception.getMessage());
            addActionError(getI18n().getText("org.ellaria.confluence.table.error.settings.maxAttachment"));
        }
        log.debug("retrieved maximumAttachments: {}", maximumAttachment);
        return maximumAttachment;
    }

    public boolean getBlacklistDomains() {
        try {
            if (globalConfig != null) {
                blacklistDomains = globalConfig.getBlacklistDomains();
            }
        } catch (Exception exception) {
            log.error("Exception while retrieving blacklistDomains : {}", exception.getMessage());
            addActionError(getI18n().getText("org.ellaria.confluence.table.error.settings.blacklistDomains"));
        }
        log.debug("retrieved blacklistDomains: {}", blacklistDomains);
        return blacklistDomains;
    }

    public boolean getAllowJavascript() {
        try {
            if (globalConfig != null) {
                allowJavascript = globalConfig.getAllowJavascript();
            }
        } catch (Exception exception) {
            log.error("Exception while retrieving allowJavascript : {}", exception.getMessage());
            addActionError(getI18n().getText("org.ellaria.confluence.table.error.settings.allowJavascript"));
        }
        log.debug("retrieved allowJavascript: {}", allowJavascript);
        return allowJavascript;
    }

    public boolean getAllowJavaScriptWarning() {
        try {
            if (globalConfig != null) {
                allowJavaScriptWarning = globalConfig.getAllowJavaScriptWarning();
            }
        } catch (Exception exception) {
            log.error("Exception while retrieving allowJavaScriptWarning : {}", exception.getMessage());
            addActionError(getI18n().getText("org.ellaria.confluence.table.error.settings.allowJavascript"));
        }
        log.debug("retrieved allowJavaScriptWarning: {}", allowJavaScriptWarning);
        return allowJavaScriptWarning;
    }

    /**
     * Removes the stored global config so that the defaults apply
     *
     * @return result
     */
    public String restoreDefaults() {
        // Returns success even when removal throws; that exception is only logged at debug level
        // and globalConfig keeps its previous value.
        String result = "success";
        try {
            log.debug("Removing global config");
            configService.removeGlobalConfig();
            // Clearing the cached entity makes every getter fall back to its field default, which
            // matches what buildConfigBean would use with no stored config.
            globalConfig = null;
        } catch (Exception exception) {
            log.debug("Ignore exception restoring default config: {}", exception);
        }
        return result;
    }

    /**
     * @return built config bean
     */
    private GlobalConfigBean buildConfigBean() {
        // The request comes from a thread-local, so this works only on a thread that is serving an
        // HTTP request.
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        GlobalConfigBean configBean = new GlobalConfigBean();

        // Starting from stored values means a setting missing from the request keeps its stored
        // value; the else branch uses the same defaults as the field initialisers.
        if (globalConfig != null) {
            configBean.setAllowWhitelistedUrls(globalConfig.getAllowWhitelistedUrls());
            configBean.setSendStatistics(globalConfig.getSendStatistics());
            configBean.setBlacklistDomains(globalConfig.getBlacklistDomains());
            configBean.setAllowJavascript(globalConfig.getAllowJavascript());
            configBean.setAllowJavaScriptWarning(globalConfig.getAllowJavaScriptWarning());
            configBean.setMaximumAttachments(globalConfig.getMaximumAttachments());
        } else {
            configBean.setAllowWhitelistedUrls(false);
            configBean.setSendStatistics(true);
            configBean.setBlacklistDomains(false);
            configBean.setAllowJavascript(true);
            configBean.setAllowJavaScriptWarning(true);
            configBean.setMaximumAttachments(1000l);
        }


        String whitelistRequestParam = request.getParameter("allowWhitelistedUrls");
        String sendStatisticsRequestParam = request.getParameter("sendStatistics");
        String blacklistDomainsRequestParam = request.getParameter("blacklistDomains");
        String allowJavascriptRequestParam = request.getParameter("allowJavascript");
        String allowJavascriptRequestWarningParam = request.getParameter("allowJavaScriptWarning");
        String maxAttachmentsRequestParam = request.getParameter("maximumAttachment");

        // Boolean.valueOf yields true only for the text true in any letter case, so a parameter
        // sent as on or 1 stores false, while an absent parameter leaves the value unchanged.
        if (whitelistRequestParam != null) {
            log.debug("Request param allowWhitelistedUrls :{}", whitelistRequestParam);
            configBean.setAllowWhitelistedUrls(Boolean.valueOf(whitelistRequestParam));
        }

        if (sendStatisticsRequestParam != null) {
            log.debug("Request param sendStatistics :{}", sendStatisticsRequestParam);
            configBean.setSendStatistics(Boolean.valueOf(sendStatisticsRequestParam));
        }

        if (blacklistDomainsRequestParam != null) {
            log.debug("Request param blacklistDomains :{}", blacklistDomainsRequestParam);
            configBean.setBlacklistDomains(Boolean.valueOf(blacklistDomainsRequestParam));
        }

        if (allowJavascriptRequestParam != null) {
            log.debug("Request param allowJavascriptRequestParam :{}", allowJavascriptRequestParam);
            configBean.setAllowJavascript(Boolean.valueOf(allowJavascriptRequestParam));
        }

        if (allowJavascriptRequestWarningParam != null) {
            log.debug("Request param allowJavascriptRequestWarningParam :{}", allowJavascriptRequestWarningParam);
            configBean.setAllowJavaScriptWarning(Boolean.valueOf(allowJavascriptRequestWarningParam));
        }

        if (maxAttachmentsRequestParam != null) {
            log.debug("Request param maxAttachments :{}", maxAttachmentsRequestParam);
            // For example, maximumAttachment=250 stores 250L, while an empty or non-numeric value
            // throws NumberFormatException, which save turns into an error result.
            configBean.setMaximumAttachments(Long.valueOf(maxAttachmentsRequestParam));
        }
        return configBean;
    }

    public void setLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        ConfigureGlobalConfigAction.spaceManager = spaceManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        ConfigureGlobalConfigAction.attachmentManager = attachmentManager;
    }

    public void setPageManager(PageManager pageManager) {
        ConfigureGlobalConfigAction.pageManager = pageManager;
    }

    public void setUpmHostLicenseInformation(HostLicenseInformation upmHostLicenseInformation) {
        this.upmHostLicenseInformation = upmHostLicenseInformation;
    }

    public void setLicenseHandler(LicenseHandler licenseHandler) {
        this.licenseHandler = licenseHandler;
    }


    /**
     * The object is built from the license information and license handler present on the first
     * call, so both setters must run before then, and later setter calls do not affect it.
     */
    public com.atlassian.upm.datacentercompatibility.HostLicenseInformation getCompatibilityHostLicenseInformation() {
        if (compatibilityHostLicenseInformation == null) {
            compatibilityHostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        }
        return compatibilityHostLicenseInformation;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        ConfigureGlobalConfigAction.bandanaManager = bandanaManager;
    }

    public void setConfigService(GlobalConfigService configService) {
        this.configService = configService;
    }

    /**
     * Delegates to the same read-only check used by the web item and web section conditions.
     */
    public boolean isReadOnly() {
        return ScriptUtils.isReadOnly();
    }

    /**
     * Turns each Bandana entry into a ProfileBean: the key is the profile name, and the value is a
     * string parsed by ScriptUtils.getMap into parameters. Missing parameters default to an empty
     * string, except profiletype, which defaults to URL. A null map from getMap yields an empty
     * list.
     */
    public List<ProfileBean> getProfilesList() {
        Map<String, String> profileMap = getMap();
        ArrayList<ProfileBean> profilesList = new ArrayList<ProfileBean>();
        if (profileMap != null) {
            for (Map.Entry<String, String> profile : profileMap.entrySet()) {
                ProfileBean profileBean = new ProfileBean();
                profileBean.setProfileName(profile.getKey());
                Map<String, String> profileParamMap = ScriptUtils.getMap(profile.getValue());
                profileBean.setUser(profileParamMap.getOrDefault("user", ""));
                profileBean.setProfileType(profileParamMap.getOrDefault("profiletype", "URL"));
                profileBean.setUrl(profileParamMap.getOrDefault("url", ""));
                profileBean.setHeaderParams(profileParamMap.getOrDefault("headerparams", ""));
                profileBean.setUrlParams(profileParamMap.getOrDefault("urlparams", ""));
                try {
                    // The access token is always passed to decryption, even when empty; a failure
                    // adds an action error and blanks the token.
                    profileBean.setAccessToken(EncryptDecryptHelper.decryptText(profileParamMap.getOrDefault("accesstoken", "")));
                } catch (Exception e) {
                    log.error("Exception in decryption : " + e);
                    addActionError("Exception in decryption : " + e.getMessage());
                    profileBean.setAccessToken("");
                }
                // The password is decrypted only when non-blank; a decryption failure is logged
                // but adds no action error, and setPassword is not called.
                if (StringUtils.isNotBlank(profileParamMap.getOrDefault("password", ""))) {
                    try {
                        profileBean.setPassword(
                                EncryptDecryptHelper.decryptText(profileParamMap.getOrDefault("password", "")));
                    } catch (Exception e) {
                        log.error("Exception in getting password-enc decryption : " + e);
                    }
                } else {
                    profileBean.setPassword("");
                }
                profilesList.add(profileBean);
            }
        }
        return profilesList;
    }

    /**
     * @return the stored instance attachment count, initialised to 0 when not stored yet
     */
    public static int getInstanceAttachment() {
        // On first use the counter is stored as 0, then read back, so later calls always find a
        // value; the cast fails with ClassCastException if something other than an Integer is
        // stored under the key.
        ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext();
        if (bandanaManager.getValue(confluenceBandanaContext, "org.ellaria.confluence.table.noOfInstanceAttachments") == null) {
            bandanaManager.setValue(confluenceBandanaContext, "org.ellaria.confluence.table.noOfInstanceAttachments", 0);
        }
        return (Integer) bandanaManager.getValue(new ConfluenceBandanaContext(),
                "org.ellaria.confluence.table.noOfInstanceAttachments");
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMap() {
        Map<String, String> map = null;
        try {
            map =
                    (Map<String, String>) bandanaManager.getValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY);
        } catch (Exception exception) {

            // The message key is the package prefix plus a fixed suffix, so the page shows the
            // error while the log gets the longer installation hint.
            addActionError(getText(I18N_PREFIX_KEY + ".unable-to-retrive-previous-saved-profiles"));
            log.error(getText(I18N_PREFIX_KEY
                    + ".unable-to-retrive-previous-saved-profiles-seems-problem-with-installation"), exception);
        }
        return map;
    }
}
