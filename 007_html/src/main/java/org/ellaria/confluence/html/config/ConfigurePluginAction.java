/*
 * Backs the admin screen that reads and writes the plugin's global HTML settings in Confluence's
 * Bandana key-value store, under keys that start with "org.ellaria.confluence.html.". Each setting
 * has a field, a getter that reloads the stored value and fills in a default, a setter for the
 * submitted value, and a save method that writes the field back. save() runs the save methods in a
 * fixed order, collects their failures into a single ERROR result, and may then post an analytics
 * event built from the saved fields. The isInvalidInput flag is shared state: once IP validation
 * fails, most getters stop reloading from Bandana and return the submitted values instead.
 */
package org.ellaria.confluence.html.config;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.html.bean.GlobalConfigBean;
import org.ellaria.confluence.html.service.ManageProfileService;
import org.ellaria.confluence.html.util.EventSubType;
import org.ellaria.confluence.html.util.HTMLUtils;
import org.ellaria.confluence.html.util.HtmlAnalyticsHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class ConfigurePluginAction extends ConfluenceActionSupport {

    // variables & constants
    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory
            .getLogger(this.getClass());

    /**
     * The on/off switches are held as plain strings, compared elsewhere with
     * equalsIgnoreCase("on"); a null value here is stored as "off" by the matching save method.
     */
    public String disableSecureProcessing;
    public String allowWhitelistedUrls;
    public String sendStatistics;
    /**
     * Filled by saveSendStatistics() with the value stored before the write, so save() can tell
     * whether statistics were switched off.
     */
    public String prevSendStatistics;
    private String allowJavascript;
    private String blacklistDomains;
    /**
     * Holds the text form of the blocked entries, which saveBlacklistDomainValues() passes to
     * HTMLUtils.validateIPAddress before storing it.
     */
    public String blacklistDomainValues;
    /**
     * Set to true only by a failed IP validation; from then on, for the rest of this action
     * instance, the guarded getters return the field values rather than reloading them from
     * Bandana.
     */
    public boolean isInvalidInput = false;
    private String itestAllow;
    private String allowJavaScriptWarning;

    // IP address validator
    public InetAddressValidator validator = InetAddressValidator.getInstance();

    /**
     * save() writes anything only when this equals "true", ignoring case; any other value, or
     * none, yields the expired-login error.
     */
    public String confirm;

    // services
    @ComponentImport
    private BandanaManager bandanaManager;
    @ComponentImport
    private PluginLicenseManager licenseManager;
    @ComponentImport
    private I18nResolver i18nResolver;

    /**
     * A single context built with the no-argument constructor and used for most keys; some methods
     * build a new context the same way for the same keys.
     */
    private static final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

    /**
     * Stays null unless setHostLicenseInformation is called; save() passes it to
     * HtmlAnalyticsHelper as it is.
     */
    private HostLicenseInformation hostLicenseInformation;

    /**
     * Holds the package name, so message keys read like
     * "org.ellaria.confluence.html.config.readonly-warning-message".
     */
    private final String I18N_PREFIX_KEY = ConfigurePluginAction.class.getPackage().getName();

    private ManageProfileService manageProfileService;

    public void setManageProfileService(ManageProfileService manageProfileService) {
        this.manageProfileService = manageProfileService;
    }

    public void setPluginLicenseManager(final PluginLicenseManager amanager) {
        licenseManager = amanager;
    }

    public void setBandanaManager(final BandanaManager abandanaManager) {
        bandanaManager = abandanaManager;
    }

    public void setI18nResolver(final I18nResolver ai18nResolver) {
        i18nResolver = ai18nResolver;
    }

    /**
     * Ignores the class name passed in and always returns the same title.
     */
    @Override
    public String getActionName(final String fullClassName) {
        return "HTML for Confluence - Configuration";
    }

    public String input() {
        return INPUT;
    }

    public boolean isReadOnly() {
        return ScriptUtils.isReadOnly();
    }

    /**
     * Both guards return ERROR before any Bandana access, so a GET request or a read-only instance
     * never changes stored settings.
     */
    public String save() throws Exception {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        if ( request.getMethod().equalsIgnoreCase("GET") ) {
            addActionError(getText(I18N_PREFIX_KEY+".operation-not-supported"));
            return ERROR;
        }
        if (ScriptUtils.isReadOnly()) {
            addActionError(getText(I18N_PREFIX_KEY+".readonly-warning-message"));
            return ERROR;
        }

        GlobalConfigBean configBean = null;
        String result = SUCCESS;
        // Must run before any save method writes, because it reports "first time" only while none
        // of the keys it checks has a stored value yet.
        boolean firstTimeFlag = checkIfFirstTimeConfigSaving();

        if (confirm != null && confirm.equalsIgnoreCase("true")) {

            // save all fields
            if (!saveDisableSecureProcessing())
                result = ERROR;

            // The calls are not short-circuited: a failed save turns result into ERROR, but every
            // later setting is still attempted and its error message added.
            if (!saveAllowWhitelistedUrls())
                result = ERROR;

            if (!saveAllowJavascript())
                result = ERROR;

            if (!saveSendStatistics())
                result = ERROR;

            if (!saveBlacklistDomains())
                result = ERROR;
            if (!saveAllowJavaScriptWarning())
                result = ERROR;
            // Runs after saveBlacklistDomains(), so the flag is read from the value just stored;
            // the values list is validated and saved only when that stored flag is "on".
            if (isBlacklistDomainFlagOn())
                if (!saveBlacklistDomainValues())
                    result = ERROR;


            if (result.equals(SUCCESS)) {
                addActionMessage("Settings saved.");
            }
        } else {
            // no confirm, show message
            addActionError(getText(I18N_PREFIX_KEY+".settings-couldnotsave-loginexpired"));
            result = ERROR;
        }
        EventSubType subType = null;
        // Because && binds tighter than ||, UPDATE is chosen when the stored statistics value is
        // now "on", or when it is now "off" and was "on" before; for example, "off" before and
        // "off" after posts no event. getSendStatistics() rereads Bandana here unless
        // isInvalidInput is set.
        if (result.equals(SUCCESS) && firstTimeFlag){
            subType = EventSubType.CREATE;
        } else if ( SUCCESS.equals(result) && ("on".equalsIgnoreCase(getSendStatistics()) || "off".equalsIgnoreCase(getSendStatistics())
                && "on".equalsIgnoreCase(getPrevSendStatistics())) )
        {
            // to capture the case when user switches from opt-in to opt-out and vice versa
            subType = EventSubType.UPDATE;
        }

        if (subType != null) {
            // The bean is built from the fields as the save methods left them, with nulls already
            // replaced by "off".
            configBean = buildConfigBean();
            HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
            helper.postGlobalConfigAnalyticsEvent(configBean);
        }

        return result;
    }

    /**
     * Uses the permissionManager inherited from ConfluenceActionSupport and checks for
     * application-wide ADMINISTER permission for the current user.
     */
    public boolean isPermitted() {
        return permissionManager.hasPermission(
                AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Removes only the disableSecureProcessing key, so the next read falls back to "off"; any
     * failure is logged at debug level and SUCCESS is still returned.
     */
    public String restoreDefaults() {
        String result = SUCCESS;
        try {
            bandanaManager.removeValue(bandanaContext, "org.ellaria.confluence.html.disableSecureProcessing");
        } catch (Exception exception) {
            log.debug("Ignore exception restoring default config: {}",
                    exception.toString());
        }
        return result;
    }

    public void setItestAllow(String itestAllow) {
        this.itestAllow = itestAllow;
    }

    /**
     * A stored value is cast to String, so any non-String value ends up in the catch block, which
     * adds an error and uses the default.
     */
    public String getDisableSecureProcessing() {
        if(!isInvalidInput){
            // get the content from the bandana manager
            try {
                disableSecureProcessing = (String) bandanaManager.getValue(
                        bandanaContext, "org.ellaria.confluence.html.disableSecureProcessing");
            } catch (Exception exception) {
                addActionError(getText(I18N_PREFIX_KEY+".unableto-retrieve-previous-disablesecureprocessing-setting"));
                disableSecureProcessing = null;
            }

            // if no value is retrieved
            if (disableSecureProcessing == null) {
                // A missing key reads as "off" here, the same value a missing form field is saved
                // as.
                disableSecureProcessing = "off";
            }
            log.debug("retrieved disableSecureProcessing: {}", disableSecureProcessing);
        }

        return disableSecureProcessing;
    }

    public void setDisableSecureProcessing(String disableSecureProcessing) {
        this.disableSecureProcessing = disableSecureProcessing;
    }

    /**
     * A null field, such as one never set from the request, is written as "off" rather than being
     * left unchanged.
     */
    public boolean saveDisableSecureProcessing() {
        boolean success = true;

        log.debug("saving: {}", disableSecureProcessing);

        try {
            if ( disableSecureProcessing == null )
                disableSecureProcessing = "off";
            bandanaManager.setValue(bandanaContext,
                    "org.ellaria.confluence.html.disableSecureProcessing", disableSecureProcessing);
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-disablesecureprocessing-setting"));
            success = false;
        }

        return success;
    }

    /**
     * Unlike the getters that reset the field in their catch block, a failed read here keeps
     * whatever value the field already held.
     */
    public String getAllowJavascript() {
        if ( ! isInvalidInput ){
            // get the content from the bandana manager
            try {
                // A missing key reads as "on" here.
                allowJavascript = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowJavascript");
                // if no value is retrieved
                if (allowJavascript == null)
                    allowJavascript = "on";
            } catch (Exception exception) {
                addActionError(getText(I18N_PREFIX_KEY+".unableto-retrieve-previous-allowjavascript-setting"));
            }
            log.debug("retrieved restrictJavaScript: {}", allowJavascript);
        }
        return allowJavascript;
    }

    public boolean saveAllowJavascript() {
        boolean success = true;

        log.debug("saving: {}", allowJavascript);

        try {
            // A null field is saved as "off" even though a missing key reads as "on", so a save
            // without this value turns JavaScript from the default "on" to "off".
            if ( allowJavascript== null )
                allowJavascript = "off";
            bandanaManager.setValue(bandanaContext, "org.ellaria.confluence.html.allowJavascript", allowJavascript);
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-allowjavascript-setting"));
            success = false;
        }

        return success;
    }

    public void setAllowJavascript(String allowJavascript) {
        this.allowJavascript = allowJavascript;
    }


    /**
     * A missing key reads as "off"; on a failed read the field keeps its previous value.
     */
    public String getAllowWhitelistedUrls() {
        if ( ! isInvalidInput ){
            // get the content from the bandana manager
            try {
                allowWhitelistedUrls = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowWhitelistedUrls");
                if ( allowWhitelistedUrls == null )
                    allowWhitelistedUrls = "off";
            } catch (Exception exception) {
                addActionError(getText(I18N_PREFIX_KEY+".unableto-retrieve-previous-allowwhitelistedurls-setting"));
            }
            log.debug("retrieved allowWhitelistedUrls: {}", allowWhitelistedUrls);
        }
        return allowWhitelistedUrls;
    }

    public void setAllowWhitelistedUrls(String allowWhitelistedUrls) {
        this.allowWhitelistedUrls = allowWhitelistedUrls;
    }

    public boolean saveAllowWhitelistedUrls() {
        boolean success = true;

        log.debug("saving: {}", allowWhitelistedUrls);

        try {
            if ( allowWhitelistedUrls== null )
                allowWhitelistedUrls = "off";
            bandanaManager.setValue(bandanaContext, "org.ellaria.confluence.html.allowWhitelistedUrls", allowWhitelistedUrls);
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-allowwhitelistedurls-setting"));
            success = false;
        }

        return success;
    }

    /**
     * A missing key reads as "on"; this is also the value save() tests after saving.
     */
    public String getSendStatistics() {
        if ( ! isInvalidInput ){
            // get the content from the bandana manager
            try {
                // Reads through a new no-argument context rather than the shared bandanaContext
                // field.
                sendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
                        "org.ellaria.confluence.html.sendStatistics");
            } catch (Exception exception) {
                log.error(exception.getMessage());
                addActionError(getText(I18N_PREFIX_KEY+".unableto-retrieve-previous-sendstatistics-setting"));
            }
            // if no value is retrieved
            if (sendStatistics == null) {
                sendStatistics = "on";
            }
            log.debug("retrieved sendStatistics: {}", sendStatistics);
        }
        return sendStatistics;
    }

    public void setSendStatistics(String sendStatistics) {
        this.sendStatistics = sendStatistics;
    }

    /**
     * A null field is written as "off", just as in the other save methods.
     */
    public boolean saveSendStatistics() {
        boolean success = true;

        // Reads the old value before the write below, so prevSendStatistics holds what was stored
        // before this request; this read is outside the try, so a failure here ends save() with an
        // exception.
        prevSendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
                "org.ellaria.confluence.html.sendStatistics");

        log.debug("saving: {}", sendStatistics);

        try {
            if ( sendStatistics == null )
                sendStatistics = "off";
            bandanaManager.setValue(new ConfluenceBandanaContext(),
                    "org.ellaria.confluence.html.sendStatistics", sendStatistics);
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-sendstatistics-setting"));
            success = false;
        }

        return success;
    }
    /**
     * Reads "off" for a missing key or a failed read, after adding an error for the failure.
     */
    public String getBlacklistDomains() {
        if ( ! isInvalidInput ){
            // get the content from the bandana manager
            try {
                blacklistDomains = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.blacklistDomains");
            } catch (Exception exception) {
                addActionError(getText(I18N_PREFIX_KEY+".unable-to-retrive-previous-blacklistdomains-setting"));
                blacklistDomains = null;
            }

            // if no value is retrieved
            if (blacklistDomains == null) {
                blacklistDomains = "off";
            }
            log.debug("retrieved blacklistDomains: {}", blacklistDomains);
        }

        return blacklistDomains;
    }
    public void setBlacklistDomains(String blacklistDomains) {
        this.blacklistDomains = blacklistDomains;
    }
    public boolean saveBlacklistDomains() {
        boolean success = true;
        log.debug("saving: {}", blacklistDomains);
        try {
            if (blacklistDomains == null) {
                blacklistDomains = "off";
            }
            bandanaManager.setValue(bandanaContext,
                    "org.ellaria.confluence.html.blacklistDomains", blacklistDomains);
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-blacklistdomains-setting"));
            success = false;
        }
        return success;
    }

    /**
     * Returns false without touching Bandana when validation throws, so the previously stored list
     * stays in place.
     */
    public boolean saveBlacklistDomainValues() {
        boolean success = true;
        log.debug("saving: {}", blacklistDomainValues);
        try {
            // A blank or whitespace-only submission is replaced by the default list from the
            // message bundle, and that default is then validated like any user input.
            if (StringUtils.isBlank(blacklistDomainValues)) {
                blacklistDomainValues = getText(I18N_PREFIX_KEY+".blaclistdomainvalues.default");
            }
            try {
                String tempValue = null;
                // A non-blank return value from the validator replaces the submitted text, while a
                // blank return keeps the text as submitted.
                tempValue = HTMLUtils.validateIPAddress(blacklistDomainValues, validator);
                if (StringUtils.isNotBlank(tempValue)) {
                    blacklistDomainValues = tempValue;
                }
            }catch(Exception exception) {
                // The exception message is passed as the message argument, and isInvalidInput is
                // set so the form shows the submitted text instead of reloading the stored list.
                addActionError(i18nResolver.getText(I18N_PREFIX_KEY+".blaclistdomainvalues.invalid.ip.value", new Serializable[]{exception.getMessage()}));
                success = false;
                isInvalidInput = true;
                return success;
            }
            // An exception while storing shares the blacklist-domains error key and leaves
            // isInvalidInput unchanged.
            bandanaManager.setValue(bandanaContext,
                    "org.ellaria.confluence.html.blacklistDomainValues", blacklistDomainValues);
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-blacklistdomains-setting"));
            success = false;
        }
        return success;
    }

    public void setBlacklistDomainValues(String blacklistDomainValues) {
        this.blacklistDomainValues = blacklistDomainValues;
    }
    /**
     * A blank stored value, or a failed read that leaves the field blank, gives the default list
     * from the message bundle, so the form never shows an empty list.
     */
    public String getBlacklistDomainValues() {
        if ( ! isInvalidInput ){
            // get the content from the bandana manager
            try {
                blacklistDomainValues = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
                        "org.ellaria.confluence.html.blacklistDomainValues");
            } catch (Exception exception) {
                addActionError(getText(I18N_PREFIX_KEY+".unableto-retrieve-previous-blacklistDomainValues-usedefault"));
            }
            if (StringUtils.isBlank(blacklistDomainValues)) {
                blacklistDomainValues = getText(I18N_PREFIX_KEY+".blaclistdomainvalues.default");
            }
            log.debug("retrieved blacklistDomainValues: {}", blacklistDomainValues);
        }
        return blacklistDomainValues;
    }

    /**
     * Checks six keys through a new context, and all six must be null for a true result; the
     * allowJavaScriptWarning key is not among them.
     */
    public boolean checkIfFirstTimeConfigSaving(){

        boolean firstTimeFlag = false;
        try{
            ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();
            String disableSecureProcessing = (String)bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.disableSecureProcessing");
            String blacklistDomainValues = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.blacklistDomainValues");
            String allowWhitelistedUrls = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowWhitelistedUrls");
            String blacklistDomains = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.blacklistDomains");
            String sendStatistics = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.sendStatistics");
            String allowJavascript = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowJavascript");
            // first time only when no configuration value has been stored yet
            firstTimeFlag = (disableSecureProcessing==null) && (allowWhitelistedUrls == null) && (blacklistDomains == null) && (allowJavascript== null) && (sendStatistics==null) && (blacklistDomainValues==null);
        }catch(Exception e){
            // Any exception while reading counts as a first-time save, so save() would post a
            // CREATE event.
            firstTimeFlag = true;
        }
        return firstTimeFlag;
    }

    private GlobalConfigBean buildConfigBean(){
        log.debug("building config bean");
        GlobalConfigBean configBean = new GlobalConfigBean();
        configBean.setDisableSecureProcessing(disableSecureProcessing);
        configBean.setAllowWhitelistedUrls(allowWhitelistedUrls);
        configBean.setSendStatistics(sendStatistics);
        configBean.setBlacklistDomains(blacklistDomains);
        configBean.setAllowJavascript(allowJavascript);
        if(StringUtils.isNotBlank(blacklistDomainValues)){
            configBean.setBlacklistDomainValues(true);
        } else {
            configBean.setBlacklistDomainValues(false);
        }

        return configBean;
    }

    public String getPrevSendStatistics() {
        return prevSendStatistics;
    }


    public void setHostLicenseInformation(final HostLicenseInformation hostLicenseInfo){
        this.hostLicenseInformation = hostLicenseInfo;
    }

    /**
     * Starts with an empty list, so a failing profile service still returns an empty list along
     * with an action error.
     */
    public List<ProfileBean> getProfilesList() {
        ArrayList<ProfileBean> profilesList=new ArrayList<ProfileBean>();
        try {
            // Uses a literal key that does not include the ".config" part of I18N_PREFIX_KEY.
            profilesList=HTMLUtils.getProfileBeansFromEntities(manageProfileService.getProfiles());
        } catch (Exception e) {
            addActionError(getText("org.ellaria.confluence.html.unableto-retrieve-profileslist-please-tryagain"));
            log.error(e.getMessage(), e);
        }

        // Sorts by String.compareTo on profile names, which is case-sensitive, so "Zeta" sorts
        // before "alpha".
        Collections.sort(profilesList, new Comparator<ProfileBean>() {

            @Override
            public int compare(ProfileBean o1, ProfileBean o2) {
                return o1.getProfileName().compareTo(o2.getProfileName());
            }
        });

        return profilesList;
    }
    /**
     * Besides returning the flag, it overwrites the blacklistDomains field with the stored value,
     * or with null if the read fails.
     */
    public boolean isBlacklistDomainFlagOn() {

        boolean isFlagOn = false;
        try{
            blacklistDomains = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.blacklistDomains");
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".unable-to-retrive-previous-blacklistdomains-setting"));
            blacklistDomains = null;
        }
        // Only a stored "on", ignoring case, counts; a missing key, "off" or a failed read all
        // give false.
        if ( blacklistDomains != null && "on".equalsIgnoreCase(blacklistDomains))
            isFlagOn = true;
        return isFlagOn;
    }
    /**
     * Unlike the other getters, this one ignores isInvalidInput and always reloads from Bandana,
     * so a submitted value is replaced by the stored one whenever this is called.
     */
    public String getAllowJavaScriptWarning() {

        try{
            allowJavaScriptWarning = (String) bandanaManager.getValue(bandanaContext,
                    "org.ellaria.confluence.html.allowJavaScriptWarning");
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".unable-to-retrieve-previous-allowJavaScriptWarning"));
        }
        // if no value is retrieved
        if (allowJavaScriptWarning == null)
            allowJavaScriptWarning = "on";
        log.debug("retrieved allowJavaScriptWarning: {}", allowJavaScriptWarning);
        return allowJavaScriptWarning;
    }

    /**
     * Safe against null because the getter falls back to "on"; for example, a missing key makes
     * this return true.
     */
    public boolean isAllowJavaScriptWarningEnabled(){
        return getAllowJavaScriptWarning().equalsIgnoreCase("on");
    }

    /**
     * A null field is stored as "off", while a missing key reads as "on"; save() calls this before
     * the blacklist values are handled.
     */
    public boolean saveAllowJavaScriptWarning() {
        boolean success = true;
        log.debug("saving: {}", allowJavaScriptWarning);
        try {
            if (allowJavaScriptWarning == null)
                allowJavaScriptWarning = "off";
            bandanaManager.setValue(bandanaContext,
                    "org.ellaria.confluence.html.allowJavaScriptWarning", allowJavaScriptWarning);
        }catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY+".cannot-store-allowJavaScriptWarning"));
            success =false;
        }
        return success;
    }

    public void setAllowJavaScriptWarning(String allowJavaScriptWarning) {
        this.allowJavaScriptWarning = allowJavaScriptWarning;
    }

}
