/*
 * Builds analytics event payloads for the HTML macro plugin and hands them to one shared
 * AnalyticsHelper. Each posting method fills a fresh map with a "type" entry plus event data, and
 * posts it under a collection name taken from the Event enum. Macro parameters and profiles go
 * through masking first. Script, stylesheet and source values become a category label, and
 * credential and profile entries become "true". The general, global-config, migration and error
 * methods catch any Throwable and log it at debug; the macro, profile and pre-migration methods
 * let exceptions reach the caller.
 */
package org.ellaria.confluence.html.util;

import com.galdalin.common.analytics.bean.EventDetails;
import com.galdalin.common.analytics.util.AnalyticEvent.Event;
import com.galdalin.common.analytics.util.AnalyticEvent.SubEvent;
import com.galdalin.common.analytics.util.AnalyticsHelper;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.html.bean.GlobalConfigBean;
import org.ellaria.confluence.html.bean.MigrationAnalyticsBean;
import org.ellaria.confluence.html.bean.MigrationStatus;
import org.ellaria.confluence.html.bean.PreMigrationCheckBean;
import org.ellaria.confluence.html.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class HtmlAnalyticsHelper {
    final static Logger log = LoggerFactory.getLogger(HtmlAnalyticsHelper.class);
    /**
     * Set once by a constructor; every posting method delegates to it.
     */
    private AnalyticsHelper analyticsHelper = null;

    /**
     * These three keys double as the macro parameter names that updateSensitiveParams replaces
     * with a resource category.
     */
    public static final String HTML_SCRIPT = "script";
    public static final String XSLT_SOURCE = "source";
    public static final String XSLT_STYLE = "style";

    public HtmlAnalyticsHelper(AnalyticsHelper analyticsHelper) {
        this.analyticsHelper = analyticsHelper;
    }

    /**
     * Assembles the AnalyticsHelper from host license, plugin license and client details, and
     * passes this class's class loader to it.
     */
    public HtmlAnalyticsHelper(@ComponentImport PluginLicenseManager licenseManager, HostLicenseInformation hostLicenseInformation) {
        this(new AnalyticsHelper(ScriptUtils.getHostInfo(hostLicenseInformation), ScriptUtils.getPluginInfo(licenseManager), ScriptUtils.getClientInfo(), HtmlAnalyticsHelper.class.getClassLoader()));
    }

    public void postAnalyticsEvent(Event collectionName, String type) {
        try {
            if (collectionName != null) {
                Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
                // A null type falls back to the event name; postInstallUninstallEvent relies on
                // this, so its "type" always equals the collection name.
                analyticsEventDataMap.put("type", type == null ? collectionName.getEvent() : type);
                analyticsHelper.postAnalyticsEvent(collectionName.getEvent(), analyticsEventDataMap);
            }
        } catch (Throwable e) {
            log.debug("Error while posting " + collectionName.getEvent() + " event analytics ", e);
        }
    }

    public void postGlobalConfigAnalyticsEvent(GlobalConfigBean configBean) {
        try {
            if (configBean != null) {
                Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
                analyticsEventDataMap.put("type", Event.GLOBALCONFIG.getEvent());
                analyticsEventDataMap.put("settings", configBean);
                analyticsHelper.postAnalyticsEvent(Event.GLOBALCONFIG.getEvent(), analyticsEventDataMap);
            }
        } catch (Throwable e) {
            log.debug("Error while posting globalconfig event analytics", e);
        }
    }

    /**
     * Sent through the batch call postAnalyticsEvents as a one-element collection under the
     * MIGRATION collection, while the "type" entry says GLOBALCONFIG.
     */
    public void postGlobalConfigMigrationEvent(MigrationStatus migrationStatus) {
        try {
            if (migrationStatus != null) {
                MigrationAnalyticsBean migrationAnalyticsBean = new MigrationAnalyticsBean();
                // Copies the status fields into a separate analytics bean, so the payload carries
                // only the fields listed in buildMigrationAnalyticBean.
                buildMigrationAnalyticBean(migrationAnalyticsBean, migrationStatus);
                Collection<EventDetails> eventDetailsList = new ArrayList<EventDetails>();
                EventDetails eventDetails = new EventDetails();
                Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
                analyticsEventDataMap.put("type", Event.GLOBALCONFIG.getEvent());
                analyticsEventDataMap.put("settings", migrationAnalyticsBean);
                eventDetails.setCollectionName(Event.MIGRATION.getEvent());
                eventDetails.setEventData(analyticsEventDataMap);
                eventDetailsList.add(eventDetails);
                analyticsHelper.postAnalyticsEvents(eventDetailsList);
            }
        } catch (Throwable e) {
            log.debug("Error while posting globalconfig event analytics", e);
        }
    }
    
    public void postNewMacroAnalytics(String macroName, Map<String, String> parameters) {
    	if(parameters != null) {
    		// Works on a copy so that masking never alters the caller's parameter map.
    		Map<String, String> paramMap = new HashMap<String, String>(parameters);
    		Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
    		analyticsEventDataMap.put("type", SubEvent.NEWMACRO.getEvent());
    		analyticsEventDataMap.put("macroName", macroName);
    		// Masking happens before the map is posted, so raw script, style, source, user,
    		// password and profile values are not sent.
    		updateSensitiveParams(paramMap);
    		analyticsEventDataMap.put("macroParams", paramMap);
    		analyticsHelper.postAnalyticsEvent(Event.MACRO.getEvent(), analyticsEventDataMap);
    	}
    }
    
    public void postInstallUninstallEvent(Event eventType) {
       postAnalyticsEvent(eventType, null);
    }

    public void postErrorEvent(String errorMessage) {
        try {
            Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("type", Event.ERROR.getEvent());
            analyticsEventDataMap.put("error", errorMessage);
            analyticsHelper.postAnalyticsEvent(Event.ERROR.getEvent(), analyticsEventDataMap);
        } catch (Throwable e) {
            log.debug("Error while posting " + Event.ERROR.getEvent() + " event analytics ", e);
        }
    }

    /**
     * Posts under the collection name the caller passes, but the "type" entry stays ERROR; the
     * other overload fixes both to ERROR.
     */
    public void postErrorEvent(String errorMessage, String event) {
       try {
         Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
         analyticsEventDataMap.put("type", Event.ERROR.getEvent());
         analyticsEventDataMap.put("error", errorMessage);
         analyticsHelper.postAnalyticsEvent(event, analyticsEventDataMap);
       } catch (Throwable e) {
         log.debug("Error while posting " + Event.ERROR.getEvent() + " event analytics ", e);
       }
    }
    
    /**
     * Uses a new Jackson ObjectMapper per call and converts the bean through its JSON form into a
     * map of property names to values.
     */
    public Map<String, Object> convertToMap(Object bean) {
        ObjectMapper m = new ObjectMapper();
        return m.convertValue(bean, Map.class);

    }
    
    // Replaces sensitive macro parameter values before they are sent as analytics
    private void updateSensitiveParams(Map<String, String> parameters) {
    	// Each of the three input parameters is replaced in place by the label setSourceInutParam
    	// derives from its own value.
    	if(parameters.containsKey(HTML_SCRIPT)) {
    	String scriptParamVal = parameters.get(HTML_SCRIPT);
    	setSourceInutParam(scriptParamVal, parameters, HTML_SCRIPT);
    	}
    	if(parameters.containsKey(XSLT_STYLE)) {
    		String styleParamVal = parameters.get(XSLT_STYLE);
    		setSourceInutParam(styleParamVal, parameters, XSLT_STYLE);
    	}
    	if(parameters.containsKey(XSLT_SOURCE)) {
    		String sourceParamVal = parameters.get(XSLT_SOURCE);
    		setSourceInutParam(sourceParamVal, parameters, XSLT_SOURCE);
    	}
    	// Presence-only flags: whatever value is present becomes "true" (for example password
    	// "secret" becomes "true"), and a key that is absent stays absent.
    	if(parameters.containsKey("user")) {
    		parameters.put("user", "true");
    	}
    	if(parameters.containsKey("password")) {
    		parameters.put("password", "true");
    	}
    	if(parameters.containsKey("profile")) {
    		parameters.put("profile", "true");
    	}
    }
    
    /**
     * Classifies sourceParam with ScriptUtils.getResourceType and overwrites the entry under
     * inputSource with a fixed label. Type 1 becomes "file", 2 "url", 3 "template" and 4
     * "attachment". Any other type leaves the entry as it was. A MacroExecutionException from the
     * lookup is logged at debug and also leaves the entry unchanged.
     */
    public void setSourceInutParam(String sourceParam, Map<String, String> parameters, String inputSource) {
    	try {
	    	int resourceType = ScriptUtils.getResourceType(sourceParam, false);
	    	switch (resourceType) {
	    	case 2:
	    		parameters.put(inputSource, "url");
	    		break;
	    	case 3:
	    		parameters.put(inputSource, "template");
	    		break;
	    	case 1:
	    		parameters.put(inputSource, "file");
	    		break;
	    	case 4:
	    		parameters.put(inputSource, "attachment");
	    		break;
	    	}
    	} catch (MacroExecutionException e) {
    		log.debug(e.getMessage());
    	}
    }
    
    public void postProfileAddAnalyticsEvent(ProfileBean profileBean) {
        if (profileBean != null) {
        	// The payload carries the ProfileAnalyticsBean that HTMLUtils builds from the profile,
        	// not the ProfileBean itself; the edit and delete methods do the same and differ only
        	// in the sub-event type.
        	ProfileAnalyticsBean profileAnalyticsBean = HTMLUtils.updateSensitiveProfileParams(profileBean);
            Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("type", SubEvent.ADDED.getEvent());
            analyticsEventDataMap.put("settings", profileAnalyticsBean);
            analyticsHelper.postAnalyticsEvent(Event.PROFILE.getEvent(), analyticsEventDataMap);
        }
    }
    
    public void postProfileEditAnalyticsEvent(ProfileBean profileBean) {
        if (profileBean != null) {
        	ProfileAnalyticsBean profileAnalyticsBean = HTMLUtils.updateSensitiveProfileParams(profileBean);
            Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("type", SubEvent.UPDATED.getEvent());
            analyticsEventDataMap.put("settings", profileAnalyticsBean);
            analyticsHelper.postAnalyticsEvent(Event.PROFILE.getEvent(), analyticsEventDataMap);
        }
    }
    
    public void postProfileDeleteAnalyticsEvent(ProfileBean profileBean) {
        if (profileBean != null) {
        	ProfileAnalyticsBean profileAnalyticsBean = HTMLUtils.updateSensitiveProfileParams(profileBean);
            Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("type", SubEvent.REMOVED.getEvent());
            analyticsEventDataMap.put("settings", profileAnalyticsBean);
            analyticsHelper.postAnalyticsEvent(Event.PROFILE.getEvent(), analyticsEventDataMap);
        }
    }
    
    public void postPreMigrationCheckAnalyticsEvent(PreMigrationCheckBean bean) {
        if (bean != null) {
            Map<String, Object> analyticsEventDataMap = new HashMap<String, Object>();
            analyticsEventDataMap.put("type", SubEvent.PREMIGRATIONCHECK.getEvent());
            // The check bean goes into the payload as is, under "results" rather than "settings".
            analyticsEventDataMap.put("results", bean);
            analyticsHelper.postAnalyticsEvent(Event.MIGRATION.getEvent(), analyticsEventDataMap);
        }
    }
    
    /**
     * Copies each status field one to one into the analytics bean and sets its type to MIGRATION;
     * migrationStatus must not be null, which postGlobalConfigMigrationEvent checks before
     * calling.
     */
    private void buildMigrationAnalyticBean(MigrationAnalyticsBean migrationAnalyticsBean, MigrationStatus migrationStatus) {
    	migrationAnalyticsBean.setMigrationStartdate(migrationStatus.getMigrationstartdate());
    	migrationAnalyticsBean.setNoOfPagesFailed(migrationStatus.getNoofpagesfailed());
    	migrationAnalyticsBean.setNoOfPagesMigrated(migrationStatus.getNoofpagesmigrated());
    	migrationAnalyticsBean.setNoOfTemplatesFailed(migrationStatus.getNooftemplatesfailed());
    	migrationAnalyticsBean.setNoOfTemplatesMigrated(migrationStatus.getNooftemplatesmigrated());
    	migrationAnalyticsBean.setOverallMigrationStatus(migrationStatus.getOverallmigrationstatus());
    	migrationAnalyticsBean.setOverallNoOfPages(migrationStatus.getOverallnoofpages());
    	migrationAnalyticsBean.setOverallNoOfTemplates(migrationStatus.getOverallnooftemplates());
    	migrationAnalyticsBean.setPagesMigrationStatus(migrationStatus.getPagesmigrationstatus());
    	migrationAnalyticsBean.setTemplatesMigrationStatus(migrationStatus.getTemplatesmigrationstatus());
    	migrationAnalyticsBean.setTimeTakenForMigration(migrationStatus.getTimetakenformigration());
    	migrationAnalyticsBean.setType(Event.MIGRATION.getEvent());
    }
}
