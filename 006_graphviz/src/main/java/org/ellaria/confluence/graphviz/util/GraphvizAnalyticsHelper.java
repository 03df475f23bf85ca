/*
 * Turns plugin activity into analytics events. Each public method builds a map with a type entry
 * plus event data, and passes it to a shared AnalyticsHelper with an event name from the Event or
 * SubEvent enums. Sensitive values are stripped before sending: macro parameters by
 * updateSensitiveParams, and profiles by GraphvizUtils.updateSensitiveProfileParams. The generic,
 * global config and error posts catch any Throwable and log it at debug level, so analytics cannot
 * break the caller; the macro and profile posts do not catch.
 */
package org.ellaria.confluence.graphviz.util;

import com.galdalin.common.analytics.util.AnalyticEvent.Event;
import com.galdalin.common.analytics.util.AnalyticEvent.SubEvent;
import com.galdalin.common.analytics.util.AnalyticsHelper;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.bean.GlobalConfigBean;
import org.ellaria.confluence.graphviz.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class GraphvizAnalyticsHelper {
	
	private AnalyticsHelper analyticsHelper = null;
	private final static String SCRIPT="script";

	static final Logger log = LoggerFactory.getLogger(GraphvizAnalyticsHelper.class);

	/**
	 * Builds its own AnalyticsHelper from host license, plugin license and client details, handing
	 * it this class's class loader; the other constructor takes a ready helper.
	 */
	public GraphvizAnalyticsHelper(PluginLicenseManager licenseManager, HostLicenseInformation hostLicenseInformation) {
		this(new AnalyticsHelper(ScriptUtils.getHostInfo(hostLicenseInformation), ScriptUtils.getPluginInfo(licenseManager), ScriptUtils.getClientInfo(), GraphvizAnalyticsHelper.class.getClassLoader()));
	}
	
	public GraphvizAnalyticsHelper(AnalyticsHelper analyticsHelper) {
		this.analyticsHelper = analyticsHelper;
	}

	/** Send information of  different events like install, uninstall , error, global config update to analytics */
	public void postAnalyticsEvent(Event collectionName, String type) {
		try {
			// A null event posts nothing.
			if(collectionName!=null){
				Map<String, Object> analyticsEventDataMap = new HashMap<>();
				// When no type is given the event name doubles as the type, so
				// postInstallUninstallEvent sends, for example, the install event with type set to
				// that same name.
				analyticsEventDataMap.put("type", type==null? collectionName.getEvent(): type);
				analyticsHelper.postAnalyticsEvent(collectionName.getEvent(), analyticsEventDataMap);
			}
		}catch (Throwable e) {
			log.debug("Error while posting " + collectionName.getEvent() + " event analytics ", e);
		}
	}
	
	/** Send information of  global config params to analytics*/
	public void postGlobalConfigAnalyticsEvent(GlobalConfigBean configBean) {
		try {
			if(configBean!=null){
				Map<String, Object> analyticsEventDataMap = new HashMap<>();
				analyticsEventDataMap.put("type", Event.GLOBALCONFIG.getEvent());
				analyticsEventDataMap.put("settings", configBean);
				analyticsHelper.postAnalyticsEvent(Event.GLOBALCONFIG.getEvent(), analyticsEventDataMap);
			}
		}catch (Throwable e) {
			log.debug("Error while posting globalconfig event analytics", e);
		}
	}
	
	/** Send the information of newly inserted macro and its params to analytics*/
	public void postNewMacroAnalytics(String macroName, Map<String, String> parameters) {
			// A null map sends nothing, and failures here are not caught, so they reach the
			// caller.
			if(parameters!=null)
			{
				// Masking works on this copy so the caller's parameter map keeps its real values.
				Map<String, String> paramMap=new HashMap<String, String>(parameters);
				Map<String, Object> analyticsEventDataMap = new HashMap<>();
				analyticsEventDataMap.put("type", SubEvent.NEWMACRO.getEvent());
				analyticsEventDataMap.put("macroName", macroName);
				updateSensitiveParams(paramMap);
				analyticsEventDataMap.put("macroParams", paramMap);
				analyticsHelper.postAnalyticsEvent(Event.MACRO.getEvent(), analyticsEventDataMap);
			}
	}
	
	/** Send information of plugin install or uninstall to analytics*/
	public void postInstallUninstallEvent(Event eventType) {
			postAnalyticsEvent(eventType, null);
	}

	/** Send information of application error to analytics*/
	public void postErrorEvent(String errorMessage) {
		try {
			Map<String, Object> analyticsEventDataMap = new HashMap<>();
			analyticsEventDataMap.put("type",Event.ERROR.getEvent());
			analyticsEventDataMap.put("error", errorMessage);
			analyticsHelper.postAnalyticsEvent(Event.ERROR.getEvent(), analyticsEventDataMap);
		}catch (Throwable e) {
			log.debug("Error while posting " + Event.ERROR.getEvent() + " event analytics ", e);
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> convertToMap(Object bean) {
		// A new Jackson mapper is made on every call; convertValue turns the bean's properties
		// into map entries.
		ObjectMapper m = new ObjectMapper();
		return m.convertValue(bean, Map.class);
	}
	
	private void updateSensitiveParams(Map<String, String> parameters) {
		// The script value is swapped for the kind of source it names, and url, user and password
		// are kept only as a presence marker; for example, url and password entries both become
		// the string true.
		if(parameters.containsKey(SCRIPT)) {
			String scriptParamVal = parameters.get(SCRIPT);
			setSourceInutParam(scriptParamVal, parameters, SCRIPT);
		}
		if(parameters.containsKey("url")) {
			parameters.put("url", "true");
		}
		if(parameters.containsKey("user")) {
			parameters.put("user", "true");
		}
		if(parameters.containsKey("password")) {
			parameters.put("password", "true");
		}
	}
	
		
	/** Replaces the source parameter value with the kind of resource it refers to */
	public void setSourceInutParam(String sourceParam, Map<String, String> parameters, String inputSource) {
		try {
			// Codes 1 to 4 become file, url, template and attachment; any other code, or a
			// MacroExecutionException from the lookup, leaves the original value in the map.
			int resourceType = ScriptUtils.getResourceType(sourceParam, false);
			switch (resourceType) {
			case 1:
				parameters.put(inputSource, "file");
				break;
			case 2:
				parameters.put(inputSource, "url");
				break;
			case 3:
				parameters.put(inputSource, "template");
				break;
			case 4:
				parameters.put(inputSource, "attachment");
				break;
			default:
				break;
			}
		} catch (MacroExecutionException e) {
			log.debug(e.getMessage());
		}
	
	}
	/**
	 * The bean is reduced by GraphvizUtils.updateSensitiveProfileParams before it is sent; this
	 * and the edit and delete methods differ only in the ADDED, UPDATED or REMOVED sub event, and
	 * a null bean sends nothing.
	 */
	public void postProfileAddAnalyticsEvent(ProfileBean profileBean) {
		if(profileBean!=null){
			ProfileAnalyticsBean profileAnalyticsBean=GraphvizUtils.updateSensitiveProfileParams(profileBean);
			Map<String, Object> analyticsEventDataMap = new HashMap<>();
			analyticsEventDataMap.put("type", SubEvent.ADDED.getEvent());
			analyticsEventDataMap.put("settings", profileAnalyticsBean );
			analyticsHelper.postAnalyticsEvent(Event.PROFILE.getEvent(), analyticsEventDataMap);
		}
	}
	
	public void postProfileEditAnalyticsEvent(ProfileBean profileBean) {
		if(profileBean!=null){
			ProfileAnalyticsBean profileAnalyticsBean=GraphvizUtils.updateSensitiveProfileParams(profileBean );
			Map<String, Object> analyticsEventDataMap = new HashMap<>();
			analyticsEventDataMap.put("type", SubEvent.UPDATED.getEvent());
			analyticsEventDataMap.put("settings", profileAnalyticsBean);
			analyticsHelper.postAnalyticsEvent(Event.PROFILE.getEvent(), analyticsEventDataMap);
		}
	}
	
	public void postProfileDeleteAnalyticsEvent(ProfileBean profileBean) {
		if(profileBean!=null){
			ProfileAnalyticsBean profileAnalyticsBean=GraphvizUtils.updateSensitiveProfileParams(profileBean );
			Map<String, Object> analyticsEventDataMap = new HashMap<>();
			analyticsEventDataMap.put("type", SubEvent.REMOVED.getEvent());
			analyticsEventDataMap.put("settings", profileAnalyticsBean);
			analyticsHelper.postAnalyticsEvent(Event.PROFILE.getEvent(), analyticsEventDataMap);
		}
	}
}
