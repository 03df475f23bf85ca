/*
 * Backs the cache plugin's administration page as an XWork action. A GET to input renders the
 * form. A POST to save then validates the five settings bound through the @ParameterSafe setters
 * and stores each one under an "org.ellaria.confluence.cache." key in the global Bandana context.
 * After that, save updates the cache administrator's Config and may raise the Confluence cache
 * size. The getters read the stored values back with defaults, which fills the form. expireCache
 * flushes every cached macro result. The public string fields are shared by the setters, the save
 * methods and the getters.
 */
package org.ellaria.confluence.cache.config;

import com.atlassian.annotations.security.XsrfProtectionExcluded;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.PermittedMethods;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.CacheManagerCurrent;
import org.ellaria.confluence.cache.Constants;
import org.ellaria.confluence.cache.library.admin.CacheAdministrator;
import org.ellaria.confluence.cache.library.admin.DefaultCacheAdministrator;
import org.ellaria.confluence.cache.library.bean.Config;
import org.ellaria.confluence.cache.util.CacheUtils;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * Class for managing user settings
 *
 */
public class ConfigurePluginAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * These hold raw request strings until a save method validates them. Calling a getter replaces
     * them with the stored value, so save() relies on the fields directly rather than on the
     * getters.
     */
    public String loadTextOption;
    public String retry;
    public String retryInterval;
    public String confirm;
    public String maxEntries;
    public String cacheCapacity;
    /**
     * bandana manager
     */
    protected BandanaManager bandanaManager;

    /**
     * plugin license manager
     */
    private PluginLicenseManager licenseManager;

    /**
     * Prefix for i18 properties keys
     */
    private final String I18N_PREFIX_KEY = ConfigurePluginAction.class.getPackage().getName();
    
    private HostLicenseInformation hostLicenseInformation; 

    /**
     * Bandana context
     */
    protected final static ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();
    
    /**
     * Set plugin license manager
     *
     * @param licenseManager
     */
    public void setPluginLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Set bandana manager
     *
     * @param bandanaManager
     */
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Method that is called first
     *
     * @return input html template
     */
    @XsrfProtectionExcluded
    @PermittedMethods(HttpMethod.GET)
    public String input() {
        // Only renders the form without touching Bandana, and is limited to GET, which is why it
        // can be excluded from XSRF checks.
        return INPUT;
    }
    
    
    /**
     * Check if macro is read-only mode
     * @return true when read-only
     */
    public boolean isReadOnly(){
        return ScriptUtils.isReadOnly();
    }
    

    /**
     * Method that is called when submit button is clicked
     *
     * @return success/error
     */
    @PermittedMethods(HttpMethod.POST)
    public String save() throws Exception {

        // The result starts as SUCCESS and is only ever switched to ERROR, so one failing field is
        // enough to make the whole submission fail.
        String result = SUCCESS;
        
        // Read-only mode is checked before anything else, so nothing is written and no other
        // messages are added while it is on.
        if(ScriptUtils.isReadOnly()){
            addActionError(getText(I18N_PREFIX_KEY + ".readonly-warning-message"));
            return ERROR;
        }
        
         checkIfFirstTimeConfigSaving();
                        
         HttpServletRequest request = ServletContextThreadLocal.getRequest();

         // The confirm value is read straight from the servlet request rather than through a
         // setter. Any value other than the exact string "true", including a missing parameter,
         // takes the login-expired branch.
         confirm = request.getParameter("confirm");
         log.debug("confirm: {}", confirm);
         if("true".equals(confirm)) {
             // Every save method runs even after an earlier one fails, so valid fields are still
             // stored while the action returns ERROR. Each failure adds its own action error.
             if(!saveLoadTextOption()){
                 result = ERROR;
             }
             if(!saveRetry()){
                 result = ERROR;
             }
             if(!saveRetryInterval()) {
                 result = ERROR;
             }
             if(!saveMaxEntries()) {
                    result = ERROR;
             }
             if(!saveCacheCapacity()) {
                    result = ERROR;
             }
             // This block runs only when all five values passed validation, so the parseLong and
             // parseInt calls below operate on strings that already parsed once.
             if(result.equals(SUCCESS)){
                    String message = "Settings saved.";
                     log.debug("Saving new configurations...");
                     // The administrator is looked up through the shared static bandanaContext,
                     // unlike the save methods, which each build a new ConfluenceBandanaContext.
                     CacheAdministrator admin = CacheManagerCurrent.instance().getCacheAdministrator(bandanaManager, bandanaContext);
                     Config config = admin.getConfig();
                     config.setCacheCapacity(Long.parseLong(cacheCapacity)); 
                     int maxCacheEntries = Integer.parseInt(maxEntries);
                     long maxConfluenceAllocatedCacheSize = CacheUtils.getConfluenceCacheSize();
                     log.debug("maxConfluenceAllocatedCacheSize " + maxConfluenceAllocatedCacheSize + "maxCacheEntries " + maxCacheEntries);
                     // Example: with maxEntries "5000" and a Confluence cache size of 2000, the
                     // size is raised to 5000, the message gains the increase notice ending in
                     // "5000.", and Config.maxEntries becomes 5000. If the size is already 5000 or
                     // more, none of this happens and setConfig is not called here.
                     if(maxConfluenceAllocatedCacheSize < maxCacheEntries) {
                         CacheUtils.updateConfluenceCacheSize(maxCacheEntries);
                         message += " " + getText(I18N_PREFIX_KEY + ".maximumnumber-of-entries-hasbeen-increased-to") + maxCacheEntries + ".";
                         config.setMaxEntries(Long.parseLong(maxEntries));
                         admin.setConfig(config);
                     }
                     addActionMessage(message);
                 }
         } else {
             addActionError(getText(I18N_PREFIX_KEY + ".settings-couldnotsave-loginexpired"));
             result = ERROR;
         }
         return result;
    }

    /**
     * Stores the submitted value as it is, with no validation, so a null or empty option is
     * written as well. It fails only if Bandana throws.
     */
    public boolean saveLoadTextOption(){
        boolean success = true;
        log.debug("saving: {}", loadTextOption);
        try {
            bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.loadTextOption",
                    loadTextOption);
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".unabletostore-loadtext-settings-tryagain"));
            success = false;
        }
        return success;
    }

    @ParameterSafe
    public void setLoadTextOption(String loadTextOption) {
        this.loadTextOption = loadTextOption;
    }

    /**
     * Method that returns the loadTextOption setting stored in bandana or null
     *
     */
    public String getLoadTextOption() {
        try {
            // This overwrites whatever the setter bound, and it falls back to null when the read
            // throws. No default is substituted, unlike the other getters.
            this.loadTextOption = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.loadTextOption");
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY + ".unabletoretrive-previous-loadtext-usedefault"));
            this.loadTextOption = null;
        }
        log.debug("retrieved load text option: {}", loadTextOption);
        return loadTextOption;
    }

    /**
     * Method that stores retry in bandana.
     */
    public boolean saveRetry(){
        boolean success = true;
        log.debug("saving: {}", retry);
        try {
            bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.retry", retry);
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".unabletostore-retry-tryagain"));
            success =  false;
        }
        return success;
    }

    /**
     * Sets parameter safely for this class..
     *
     * @param retry
     */
    @ParameterSafe
    public void setRetry(String retry) {
        this.retry = retry;
    }

    @ParameterSafe
    public String getRetry() {
        try {
            this.retry = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.retry");
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".unabletoretrive-previous-retry-usedefault"));
        }
        // A missing retry setting, or a failed read that leaves the field null, shows as "off".
        if(retry == null) this.retry = "off";
        log.debug("retrieved retry: {}", retry);
        return retry;
    }

    /**
     * Accepts the interval only if it is non-blank, parses as an int not below
     * Constants.DEFAULT_RETRY_INTERVAL, and consists of digits alone. Only then is the original
     * string stored.
     */
    public boolean saveRetryInterval() {
        boolean success = true;
        log.debug("saving: {}", retryInterval);
        // The parsed value here is only logged; the checks below parse retryInterval again on
        // their own.
        Integer interval = ScriptUtils.getIntegerOrNull(retryInterval);
        log.debug("Retry Interval " + interval);
        //Check if a number was given
        try {
            // Example traces: "abc" makes parseInt throw, which adds the positive-number message.
            // "+20" parses to 20, but if it passes the minimum check, isNumeric rejects the sign
            // and the valid-integer message is added instead.
            if (StringUtils.isBlank(retryInterval)
                    || Integer.parseInt(retryInterval) < Constants.DEFAULT_RETRY_INTERVAL.intValue()) {
                // it must not be below the default retry interval
                addActionError(getText(I18N_PREFIX_KEY + ".retryinteval-mustbe-15-orgreater"));
                success = false;
            } else if (StringUtils.isNumeric(retryInterval)) bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.retryInterval", retryInterval);
            else {
                addActionError(getText(I18N_PREFIX_KEY + ".retryinteval-please-enter-valid-integer"));
                success = false;
            }
        } catch (NumberFormatException exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".retryinterval-mustbe-positive-number"));
            success = false;
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".unabletostore-retryinterval-tryagain"));
            success = false;
        }
        return success;
    }

    /**
     * Sets parameter safely for this class..
     *
     * @param retryInterval
     */
    @ParameterSafe
    public void setRetryInterval(String retryInterval) {
        this.retryInterval = retryInterval;
    }

    @ParameterSafe
    public String getRetryInterval() {
        try {
            this.retryInterval = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.retryInterval");
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".unabletoretrive-previous-retryinterval-usedefault"));
        }
        if(retryInterval == null) this.retryInterval = Constants.DEFAULT_RETRY_INTERVAL.toString();
        log.debug("retrieved retry interval: {}", retryInterval);
        return retryInterval;
    }


    /**
     * Applies the same blank, minimum and digits-only checks as saveRetryInterval, with
     * Constants.DEFAULT_MAX_ENTRIES as the floor. It stores the value through
     * CacheUtils.updateMaxEntriesConfiguration as an int rather than writing the string to Bandana
     * directly.
     */
    public boolean saveMaxEntries() {
        boolean success = true;
        log.debug("saving: {}", maxEntries);
        try {
            if (StringUtils.isBlank(maxEntries)
                    || Integer.parseInt(maxEntries) < Constants.DEFAULT_MAX_ENTRIES.intValue()) {
                // it must not be below the default maximum number of entries
                addActionError(getText(I18N_PREFIX_KEY + ".number-mustbe-1000-orgreater"));
                success = false;
            } else if (StringUtils.isNumeric(maxEntries)) CacheUtils.updateMaxEntriesConfiguration(bandanaManager, Integer.parseInt(maxEntries));
            else {
                addActionError(getText(I18N_PREFIX_KEY + ".maxentries-please-enter-valid-integer"));
                success = false;
            }
        } catch (NumberFormatException exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".maximum-mustbe-positive-number"));
            success = false;
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".cannot-store-maxentries-tryagain"));
            success = false;
        }
        return success;
    }


    @ParameterSafe
    public void setMaxEntries(String entries) {
        this.maxEntries = entries;
    }

    @ParameterSafe
    public String getMaxEntries() {
        try {
            this.maxEntries = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.maxEntries");
        } catch (Exception exception) {
            addActionError(getText(I18N_PREFIX_KEY + ".unableto-retrieve-previous-maxentries-usedefault"));
        }
        // When nothing is stored, the form shows Constants.DEFAULT_MAX_ENTRIES. A read that throws
        // adds an error without logging and also ends in this default, because the field is left
        // null only if it was null before.
        if(maxEntries == null) this.maxEntries = Constants.DEFAULT_MAX_ENTRIES.toString();
        log.debug("retrieved maxEntries: {}", maxEntries);
        return maxEntries;
    }
    
    /**
     * Parses with Long.valueOf before the blank check runs. A blank or non-numeric value therefore
     * throws NumberFormatException first and gets the positive-number message, so the blank branch
     * of the first condition is reached only for strings that parse.
     */
    public boolean saveCacheCapacity(){
        boolean success = true;
        log.debug("saving: {}", cacheCapacity);
        try {
            Long cacheCapacityInput = Long.valueOf(cacheCapacity);
            // The default is narrowed with intValue and then widened again for the comparison with
            // the long input. Values that pass the floor still have to be digits-only to be
            // stored.
            if (StringUtils.isBlank(cacheCapacity)|| (cacheCapacityInput < Constants.DEFAULT_CACHE_CAPACITY.intValue())) {
                addActionError(getText(I18N_PREFIX_KEY + ".cachesize-mustbe-100mb-greater"));
                success = false;
            } else if (StringUtils.isNumeric(cacheCapacity)) bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.cacheCapacity", cacheCapacity);
            else {
                addActionError(getText(I18N_PREFIX_KEY + ".cachecapacity-please-enter-valid-integer"));
                success = false;
            }
        } catch (NumberFormatException exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".maxcachesize-mustbe-positive-number"));
            success = false;
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".cannot-store-maxcachesize-tryagain"));
            success = false;
        }
        return success;
    }

    /**
     * Sets parameter safely for this class..
     *
     * @param cacheCapacity
     */
    @ParameterSafe
    public void setCacheCapacity(String cacheCapacity) {
        this.cacheCapacity = cacheCapacity;
    }

    @ParameterSafe
    public String getCacheCapacity() {
        try {
            this.cacheCapacity = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.cacheCapacity");
        } catch (Exception exception) {
            log.error(exception.getMessage());
            addActionError(getText(I18N_PREFIX_KEY + ".unableto-retrieve-previous-cachecapacity-usedefault"));
        }
        if(cacheCapacity == null) this.cacheCapacity = Constants.DEFAULT_CACHE_CAPACITY.toString();
        log.debug("retrieved cacheCapacity: {}", cacheCapacity);
        return cacheCapacity;
    }

    public boolean isPermitted() {
    	// Returns true only when the currently authenticated user holds ADMINISTER on the whole
    	// application. It uses the permissionManager inherited from ConfluenceActionSupport.
    	return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Reports a first-time configuration when none of the five settings has been stored yet. If
     * even one key has a value, the result is false.
     */
    public boolean checkIfFirstTimeConfigSaving(){
        boolean firstTimeFlag = false;
        try{ 
            ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();
            String checkMaxEntries = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.maxEntries");
            String checkRetry = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.retry");
            String checkRetryInterval = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.retryInterval");
            String checkLoadTextOption = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.cache.loadTextOption");
            String checkCacheCapacity = (String) bandanaManager.getValue(bandanaContext,"org.ellaria.confluence.cache.cacheCapacity");   
            if(checkMaxEntries == null && checkRetry == null && checkRetryInterval == null &&
                    checkLoadTextOption == null && checkCacheCapacity == null ){
                firstTimeFlag = true;
            }
        }catch(Exception e){
            // Any failure while reading Bandana, including a stored value that is not a String, is
            // treated as a first-time configuration.
            firstTimeFlag = true;
        }
        return firstTimeFlag;
    }
    
    @PermittedMethods({HttpMethod.POST})
    public String expireCache() throws Exception {
      try{
           // The administrator obtained here is replaced on the next lines by the one
           // CacheManagerCurrent builds from the Bandana manager and the shared context. Only the
           // result of that second lookup decides whether ERROR is returned.
           CacheAdministrator  administrator = DefaultCacheAdministrator.getCacheAdministrator();
           CacheManagerCurrent admin =CacheManagerCurrent.instance();
           administrator = admin.getCacheAdministrator(bandanaManager, bandanaContext);
           if(administrator == null){
               return ERROR;
           }
           // Clears the cache for every macro at once; there is no per-macro selection in this
           // action.
           administrator.flushAll();
           addActionMessage(getText(I18N_PREFIX_KEY + ".expired-cache-for-all-macros"));
           log.debug("Removed Cache for all macros ");
       } catch(Exception e) {
           addActionError(getText(I18N_PREFIX_KEY + ".problem-trying-to-expire-cache"));
           log.error("Error while expiring the cache: {}",e);
           return ERROR;
       }
        
        return SUCCESS;
    }

    /**
     * 
     * @param hostLicenseInformation
     */
    public void setHostLicenseInformation(HostLicenseInformation hostLicenseInformation) {
        this.hostLicenseInformation = hostLicenseInformation;
    }
    
}
