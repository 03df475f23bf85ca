/*
 * Backs the plugin's admin configuration page, keeping four on/off settings as strings in Bandana
 * under fixed keys. The get* methods read them back with defaults, and the set* methods, which
 * save() calls in turn, write them. save() rejects GET requests and unconfirmed submissions, then
 * posts a global-configuration analytics event, depending on the stored statistics setting before
 * and after the write. Storage failures become action errors and error analytics events rather
 * than exceptions, except where noted. The action also gives the view sorted template and profile
 * lists from the injected TemplatesService and ManageProfileService.
 */
package org.ellaria.confluence.graphviz.config;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.ao.domain.TemplateBean;
import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.bean.GlobalConfigBean;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.graphviz.util.GraphvizAnalyticsHelper;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class ConfigurePluginAction extends ConfluenceActionSupport {
	
	private static final long serialVersionUID = 1L;
	
    private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Injected through setHostLicenseInformation and passed, with the license manager, to every
	 * GraphvizAnalyticsHelper this action creates.
	 */
	private HostLicenseInformation hostLicenseInformation;
	/**
	 * Form-bound values for the four settings. The set* methods store a null as off. The get*
	 * methods overwrite these fields with what Bandana holds, so a getter called before its setter
	 * would replace the submitted value.
	 */
	public String sendStatistics;
	/**
	 * Stored statistics value captured by setSendStatistics just before it writes the new one;
	 * save() compares it with the new value to spot a switch from on to off.
	 */
	public String prevSendStatistics;
	public String allowWhitelistedUrls;
	public String allowJavascript;
	public String blacklistDomains;
	/**
	 * Must equal true, in any case, for save() to write anything.
	 */
	public String confirm;
	private String itestAllow;
	private BandanaManager bandanaManager;
	private PluginLicenseManager licenseManager;
	private TemplatesService templatesService;
	/**
	 * Shared no-argument context used only by restoreDefaults; the other methods build an
	 * equivalent context on each call.
	 */
	private static final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

	private ManageProfileService manageProfileService;

	public void setManageProfileService(ManageProfileService manageProfileService) {
		this.manageProfileService = manageProfileService;
	}
	
	public void setPluginLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
    
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	public void setTemplatesService(TemplatesService templatesService) {
		this.templatesService = templatesService;
	}

	@Override
	public String input() {
		return INPUT;
	}
	
	/**
	 * Calls all four setters even if an earlier one fails, so every storage failure is reported.
	 * The result stays SUCCESS only when all four returned true.
	 */
	public String save() throws Exception {
		GraphvizAnalyticsHelper helper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
		GlobalConfigBean configBean = null;
		String result = SUCCESS;

		// prevent those that do the request GET but expect this to be a POST
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		// Returning here happens before any Bandana write or analytics event.
		if (request.getMethod().equalsIgnoreCase("GET")) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.operation-not-supported"));
			return ERROR;
		}
		
		// Without confirm set to true nothing is stored; the login-expired message is added and
		// posted as an error event, with all action errors joined by a comma and space.
		if (confirm != null && confirm.equalsIgnoreCase("true")) {
			if (!setSendStatistics()) {
				result = ERROR;
			}
			if (!setAllowWhitelistedUrls()) {
				result = ERROR;
			}
			if (!setAllowJavascript()) {
				result = ERROR;
			}
			if (!setBlacklistDomains()) {
				result = ERROR;
			}
			
			if (result.equals(ERROR)) {
				// errors were added in the set* methods
			}
			else {
				addActionMessage(getText("com.atlassian.confluence.extra.graphviz.config.settings-saved"));
			}
		} 
		else {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.settings-couldnotsave-loginexpired"));
			helper.postErrorEvent(String.join(", ", getActionErrors()));
			result = ERROR;	
		}
		
		AnalyticEvent.SubEvent subType = null;
		// Reads the sendStatistics key after the setters have run; true only when that key is
		// absent or the read throws.
		boolean firstTimeFlag = checkIfFirstTimeConfigSaving();

		// Example: the previous stored value is on and the submitted value is absent, so off is
		// stored; getSendStatistics returns off and getPrevSendStatistics returns on, so UPDATED
		// is chosen. With off before and after, nothing is chosen and no event is posted. Any
		// successful save that leaves statistics on also counts as UPDATED.
		if (result.equals(SUCCESS) && firstTimeFlag) {
			subType = AnalyticEvent.SubEvent.ADDED;
		} else if (result.equals(SUCCESS) && (this.getSendStatistics().equalsIgnoreCase("on") ||
							(this.getSendStatistics().equalsIgnoreCase("off") && this.getPrevSendStatistics().equalsIgnoreCase("on")) ) ) {
			subType = AnalyticEvent.SubEvent.UPDATED;
		}
		
		// Only whether a subtype was chosen matters here. The helper receives a bean re-read from
		// Bandana, not the subtype.
		if (subType != null) {
			configBean = buildConfigBean();
			helper.postGlobalConfigAnalyticsEvent(configBean);
		}
	
		return result;
	}
	
	@Override
	public boolean isPermitted() {
		// Only users with administer permission on the application may run this action.
		return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
	}
	
	/**
	 * Removes only the sendStatistics key, after which getSendStatistics reports the default on;
	 * the other three settings stay as stored. A removal failure is logged at debug level and
	 * SUCCESS is still returned.
	 */
	public String restoreDefaults() {
		String result = SUCCESS;
		
		try {
			bandanaManager.removeValue(bandanaContext, "com.atlassian.confluence.extra.graphviz.config.sendStatistics");
	   } catch (Exception e) {
			log.debug("Ignore exception restoring default config: {}",e.toString());
		}
		
		return result;
	}
	
	public void setItestAllow(String itestAllow) {
		this.itestAllow = itestAllow;
	}

	/**
	 * Re-reads Bandana on every call. If the read throws, the field keeps its prior value and an
	 * action error is added; an absent value reads as on.
	 */
	public String getSendStatistics() {
		try {
			sendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.sendStatistics");
		} catch (Exception e) {
			log.error(e.getMessage());
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.unableto-retrieve-previous-sendstatistics-setting"));
		}
		if (sendStatistics == null)
			sendStatistics = "on";
		
		log.debug("retrieved sendStatistics: {}", sendStatistics);
		return sendStatistics;
	}
	
	public boolean setSendStatistics() {
		boolean success = true;
		// This read sits outside the try, so an exception from it propagates out of save() instead
		// of becoming an action error.
		prevSendStatistics = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.sendStatistics");
		log.debug("saving: {}", sendStatistics);
		
		try {
			if (sendStatistics == null)
				sendStatistics = "off";
			bandanaManager.setValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.sendStatistics", sendStatistics);
		} 
		catch (Exception e) {
			log.error(e.getMessage());
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.cannot-store-sendstatistics-tryagain", 
					                                                               "com.atlassian.confluence.extra.graphviz.config.sendStatistics"));
			success = false;
		}
		finally {
			// The error event joins every action error collected so far, not just this one; for
			// example, if two setters fail, the second event carries both messages.
			if (!success) {			
				GraphvizAnalyticsHelper helper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
				helper.postErrorEvent(String.join(", ", getActionErrors()));
			}
		}
		
		return success;
	}

	/**
	 * Same read pattern as getSendStatistics, defaulting to on, except that a failed read is not
	 * logged.
	 */
	public String getAllowWhitelistedUrls() {
		try {
			allowWhitelistedUrls = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.allowWhitelistedUrls");
		} catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.unableto-retrieve-previous-allowwhitelistedurls-setting"));
		}
		if (allowWhitelistedUrls == null) 
			allowWhitelistedUrls = "on";
		
		log.debug("retrieved allowWhitelistedUrls: {}", allowWhitelistedUrls);
		return allowWhitelistedUrls;
	}
	
	/**
	 * Same write-and-report pattern as setSendStatistics, without capturing a previous value.
	 */
	public boolean setAllowWhitelistedUrls() {
		boolean success = true;
		log.debug("saving: {}",allowWhitelistedUrls);
		
		try {
			if (allowWhitelistedUrls == null) 
				allowWhitelistedUrls = "off";
			bandanaManager.setValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.allowWhitelistedUrls", allowWhitelistedUrls);
			
		} 
		catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.cannot-store-allowwhitelistedurls-tryagain", 
					                                                               "com.atlassian.confluence.extra.graphviz.config.allowWhitelistedUrls"));
			success = false;
			
		}
		finally {
			if (!success) {			
				GraphvizAnalyticsHelper helper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
				helper.postErrorEvent(String.join(", ", getActionErrors()));
			}
		}
		
		return success;
	}
	
	public String getAllowJavascript() {
		try {
			allowJavascript = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.allowJavascript");
		} catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.unableto-retrieve-previous-allowjavascript-setting"));
		}
		if (allowJavascript == null) 
			allowJavascript = "on";
		
		log.debug("retrieved allowJavascript: {}", allowJavascript);
		return allowJavascript;
	}
	
	public boolean setAllowJavascript() {
		boolean success = true;
		log.debug("saving: {}",allowJavascript);
		
		try {
			if (allowJavascript == null) 
				allowJavascript = "off";
			bandanaManager.setValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.allowJavascript", allowJavascript);
		} 
		catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.cannot-store-allowjavascript-tryagain", 
					                                                               "com.atlassian.confluence.extra.graphviz.config.allowJavascript"));
			success = false;
			
		}
		finally {
			if (!success) {			
				GraphvizAnalyticsHelper helper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
				helper.postErrorEvent(String.join(", ", getActionErrors()));
			}
		}
		
		return success;
	}
	
	/**
	 * Unlike the other three settings, an absent value here reads as off.
	 */
	public String getBlacklistDomains() {
		try {
			blacklistDomains = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.blacklistDomains");
		} catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.unableto-retrieve-previous-blacklistdomains-setting"));
		}
		if (blacklistDomains == null) 
			blacklistDomains = "off";
		
		log.debug("retrieved blacklistDomains: {}", blacklistDomains);
		return blacklistDomains;
	}
	
	public boolean setBlacklistDomains() {
		boolean success = true;
		log.debug("saving: {}",blacklistDomains);
		
		try {
			if (blacklistDomains == null) 
				blacklistDomains = "off";
			bandanaManager.setValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.blacklistDomains", blacklistDomains);
		} 
		catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.cannot-store-blacklistdomains-tryagain", 
                                                                                   "com.atlassian.confluence.extra.graphviz.config.blacklistDomains"));
			success = false;
		}
		finally {
			if (!success) {			
				GraphvizAnalyticsHelper helper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
				helper.postErrorEvent(String.join(", ", getActionErrors()));
			}
		}
		
		return success;
	}

	/**
	 * Any stored value, even off, makes this false; a failed read counts as first time.
	 */
	public boolean checkIfFirstTimeConfigSaving() {
		boolean firstTimeFlag = false;
		
		try {
			ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();
			firstTimeFlag = (String) bandanaManager.getValue(bandanaContext,
                                                             "com.atlassian.confluence.extra.graphviz.config.sendStatistics") == null;
		}
		catch(Exception e) {
			firstTimeFlag = true;
		}
		
		return firstTimeFlag;
	}
	
	/**
	 * Each flag comes from a getter that re-reads Bandana, so the bean reflects stored values and
	 * their defaults rather than the submitted form fields.
	 */
	private GlobalConfigBean buildConfigBean() {
		log.debug("building config bean");
		GlobalConfigBean configBean = new GlobalConfigBean();

		configBean.setSendStatistics(isSendStatisticsEnabled());
		configBean.setAllowWhitelistedUrls(isAllowWhitelistsEnabled());
		configBean.setAllowJavascript(isAllowJavascriptEnabled());
		configBean.setBlacklistDomains(isBlacklistDomainsEnabled());

		return configBean;
	}

	/**
	 * Case-insensitive match on on: ON gives true, while off or any other string gives false.
	 */
	public boolean isAllowWhitelistsEnabled() {
		return (this.getAllowWhitelistedUrls().equalsIgnoreCase("on"));
	}
	
	public boolean isSendStatisticsEnabled() {
		return (this.getSendStatistics().equalsIgnoreCase("on"));
    }
    
    public boolean isAllowJavascriptEnabled() {
        return (this.getAllowJavascript().equalsIgnoreCase("on"));
	}
	
	public boolean isBlacklistDomainsEnabled() {
        return (this.getBlacklistDomains().equalsIgnoreCase("on"));
    }

	/**
	 * Defaults to on when nothing was stored before, so turning statistics off when no earlier
	 * value exists still counts as a switch from on.
	 */
	public String getPrevSendStatistics(){
    	if (prevSendStatistics == null)
    		prevSendStatistics = "on";
    	return prevSendStatistics;
	}
	
	public void setHostLicenseInformation(HostLicenseInformation hostLicenseInformation) {
        this.hostLicenseInformation = hostLicenseInformation;
    }

	/**
	 * Get all the fetched templates from AO
	 */
	public ArrayList<TemplateBean> getTemplatesList() {

		// Returned empty if the fetch fails, so the view gets an empty list plus an action error.
		ArrayList<TemplateBean> templatesFromAO = new ArrayList<TemplateBean>();

		try {
			templatesFromAO = GraphvizUtils.getTemplateBeansFromEntities(templatesService.getGaldalinTemplates());
		} catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.config.unableto-retrieve-templateslist-please-tryagain"));
			log.error(e.getMessage(), e);
		}
		// Sort the templates based on the macro name
		Collections.sort(templatesFromAO, new Comparator<TemplateBean>() {
			@Override
			public int compare(TemplateBean templateBean1, TemplateBean templateBean2) {
				// Sorts in place, ascending, in case-sensitive String order; macro names must be
				// non-null for this comparison.
				return (templateBean1.getMacroName().compareTo(templateBean2.getMacroName()));
			}
		});

		return templatesFromAO;
	}
	
	/**
	 * Used to show the profiles list in the template views
	 */
	public List<ProfileBean> getProfilesList() {
		// Same fallback as the template list: empty on failure, with an action error added.
		ArrayList<ProfileBean> profilesList = new ArrayList<ProfileBean>();
		try {
			profilesList = GraphvizUtils.getProfileBeansFromEntities(manageProfileService.getProfiles());
		} catch (Exception e) {
			addActionError(getText("com.atlassian.confluence.extra.graphviz.unableto-retrieve-profileslist-please-tryagain"));
			log.error(e.getMessage(), e);
		}

		// Sort the profiles names based on the profile name
		Collections.sort(profilesList, new Comparator<ProfileBean>() {
			@Override
			public int compare(ProfileBean profileBean1, ProfileBean profileBean2) {
				// Ascending, case-sensitive String order on profile names, which must be non-null
				// for this comparison.
				return (profileBean1.getProfileName().compareTo(profileBean2.getProfileName()));
			}
		});
		return profilesList;
	}

}
