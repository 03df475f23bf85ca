/*
 * Builds analytics payloads for the table plugin and sends them through the posting method
 * inherited from AnalyticsHelper. Each public method fills a fresh map with a "type" entry plus
 * event-specific data, then posts it under a collection name taken from AnalyticEvent. Sensitive
 * data is masked before posting: macro parameters go through updateSensitiveParams, and profiles
 * go through Util.updateSensitiveProfileParams. The constructor hands host, plugin and client
 * details built by ScriptUtils to the superclass.
 */
package org.ellaria.confluence.table.analytics;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.galdalin.common.analytics.util.AnalyticsHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.table.ao.domain.GlobalConfigBean;
import org.ellaria.confluence.table.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.table.bean.ProfileBean;
import org.ellaria.confluence.table.util.Util;

public class TableAnalyticsHelper extends AnalyticsHelper {

    private static final Logger log = LoggerFactory.getLogger(TableAnalyticsHelper.class);

    /**
     * Key of the macro parameter whose value is replaced by a label for its resource kind instead
     * of a plain marker.
     */
    private static String SCRIPT_PARAM_NAME = "script";

    public TableAnalyticsHelper(final PluginLicenseManager licenseManager, final HostLicenseInformation hostLicenseInformation) {
        super(ScriptUtils.getHostInfo(hostLicenseInformation), ScriptUtils.getPluginInfo(licenseManager), ScriptUtils.getClientInfo(), TableAnalyticsHelper.class.getClassLoader());
    }

    /**
     * Only this overload catches exceptions, logging them at debug level and dropping the event.
     * The other public methods here let failures from the superclass propagate to the caller.
     */
    public void postAnalyticsEvent(final AnalyticEvent.Event collectionName, final AnalyticEvent.SubEvent subEvent) {
        try {
            final Map<String, Object> analyticsEventDataMap = new HashMap<>();
            analyticsEventDataMap.put("type", subEvent.getEvent());
            super.postAnalyticsEvent(collectionName.getEvent(), analyticsEventDataMap);

        } catch (Exception e) {
            log.debug("Error while posting analytics data: " + e);
        }

    }

    public void postInstallUninstallEvent(final AnalyticEvent.Event collectionName) {
        final Map<String, Object> analyticsEventDataMap = new HashMap<>();
        // The type entry repeats the collection name, so install and uninstall events are told
        // apart by that single value.
        analyticsEventDataMap.put("type", collectionName.getEvent());
        postAnalyticsEvent(collectionName.getEvent(), analyticsEventDataMap);
    }

    public void postErrorEvent(final String errorMessage) {
        final Map<String, Object> analyticsEventDataMap = new HashMap<>();
        analyticsEventDataMap.put("type", AnalyticEvent.Event.ERROR.getEvent());
        // The message text is posted exactly as given, with no masking.
        analyticsEventDataMap.put("error", errorMessage);
        postAnalyticsEvent(AnalyticEvent.Event.ERROR.getEvent(), analyticsEventDataMap);
    }

    public void postGlobalConfigAnalyticsEvent(final GlobalConfigBean bean) {
        // A null bean posts nothing and raises no error.
        if (bean != null) {
            final Map<String, Object> analyticsEventDataMap = new HashMap<>();
            analyticsEventDataMap.put("type", AnalyticEvent.Event.GLOBALCONFIG.getEvent());
            analyticsEventDataMap.put("settings", bean);
            postAnalyticsEvent(AnalyticEvent.Event.GLOBALCONFIG.getEvent(), analyticsEventDataMap);
        }
    }

    public void postNewMacroAnalytics(final String macroName, Map<String, String> parameters) {
        // The parameters are copied so the masking below rewrites only the payload, not the
        // caller's map. A null parameters map throws NullPointerException here.
        final Map<String, String> paramMap = new HashMap<>(parameters);
        final Map<String, Object> analyticsEventDataMap = new HashMap<>();
        // The type is the NEWMACRO sub-event, while the event is posted to the MACRO collection.
        analyticsEventDataMap.put("type", AnalyticEvent.SubEvent.NEWMACRO.getEvent());
        analyticsEventDataMap.put("macroName", macroName);
        updateSensitiveParams(paramMap);
        analyticsEventDataMap.put("macroParams", paramMap);
        postAnalyticsEvent(AnalyticEvent.Event.MACRO.getEvent(), analyticsEventDataMap);
    }

    // Replaces the values of sensitive parameters with markers so they are not sent
    private void updateSensitiveParams(Map<String, String> parameters) {
        // Each sensitive value that is set becomes a marker, so the payload shows only that a
        // value was present. Missing or blank values are left as they are.
        if (isParameterSet(parameters, SCRIPT_PARAM_NAME)) {
            setScriptParam(parameters);
        }
        if (isParameterSet(parameters, "url")) {
            parameters.put("url", "true");
        }
        if (isParameterSet(parameters, "user")) {
            parameters.put("user", "true");
        }
        if (isParameterSet(parameters, "password")) {
            parameters.put("password", "true");
        }
        if (isParameterSet(parameters, "profile")) {
            parameters.put("profile", "true");
        }
    }

    private boolean isParameterSet(Map<String, String> parameters, String param) {
        // StringUtils.isBlank treats null, empty and whitespace-only values alike, so a key that
        // maps to "  " counts as not set.
        return parameters.containsKey(param) && !StringUtils.isBlank(parameters.get(param));
    }

    private void setScriptParam(Map<String, String> parameters) {
        try {
            final int resourceType = ScriptUtils.getResourceType(parameters.get(SCRIPT_PARAM_NAME), false);
            switch (resourceType) {
                // Resource codes 1, 3 and 4 are mapped to readable labels.
                case 1:
                    parameters.put(SCRIPT_PARAM_NAME, "file");
                    break;
                case 3:
                    parameters.put(SCRIPT_PARAM_NAME, "template");
                    break;
                case 4:
                    parameters.put(SCRIPT_PARAM_NAME, "attachment");
                    break;
            }
        } catch (Exception e) {
            // If the resource type lookup throws, the script value falls back to the same "true"
            // marker used for the other sensitive parameters.
            log.debug("Error while setting script param ", e);
            parameters.put(SCRIPT_PARAM_NAME, "true");
        }
    }

    public void postProfileAddAnalyticsEvent(final ProfileBean profileBean) {
        if (profileBean != null) {
            // The profile is converted to a masked analytics bean first, and only that bean is
            // placed in the payload.
            final ProfileAnalyticsBean profileAnalyticsBean = Util.updateSensitiveProfileParams(profileBean);
            final Map<String, Object> analyticsEventDataMap = new HashMap<>();
            analyticsEventDataMap.put("type", AnalyticEvent.SubEvent.ADDED.getEvent());
            analyticsEventDataMap.put("settings", profileAnalyticsBean);
            postAnalyticsEvent(AnalyticEvent.Event.PROFILE.getEvent(), analyticsEventDataMap);
        }
    }

    /**
     * Matches postProfileAddAnalyticsEvent except for the UPDATED sub-event type. A null profile
     * is ignored here as well.
     */
    public void postProfileEditAnalyticsEvent(final ProfileBean profileBean) {
        if (profileBean != null) {
            final ProfileAnalyticsBean profileAnalyticsBean = Util.updateSensitiveProfileParams(profileBean);
            final Map<String, Object> analyticsEventDataMap = new HashMap<>();
            analyticsEventDataMap.put("type", AnalyticEvent.SubEvent.UPDATED.getEvent());
            analyticsEventDataMap.put("settings", profileAnalyticsBean);
            postAnalyticsEvent(AnalyticEvent.Event.PROFILE.getEvent(), analyticsEventDataMap);
        }
    }
}
