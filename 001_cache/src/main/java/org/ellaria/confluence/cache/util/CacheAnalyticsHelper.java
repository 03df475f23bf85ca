/*
 * Builds analytics payloads for the cache plugin and passes them to a wrapped AnalyticsHelper,
 * which does the actual posting. Each post method fills a fresh map with a "type" entry plus
 * event-specific fields and posts it under a collection name taken from AnalyticEvent. Every post
 * method except postNewMacroAnalytics catches Throwable and logs it at debug level. convertToMap
 * turns a parameter bean into a map with Jackson and then restores its configUpdated date.
 */
package org.ellaria.confluence.cache.util;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.galdalin.common.analytics.util.AnalyticsHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.bean.CacheParamBean;
import org.ellaria.confluence.cache.bean.FutureParamBean;
import org.ellaria.confluence.cache.bean.GlobalConfigBean;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class CacheAnalyticsHelper {


    private static final Logger log = LoggerFactory.getLogger(CacheAnalyticsHelper.class);

    private AnalyticsHelper analyticsHelper = null;

    public CacheAnalyticsHelper(AnalyticsHelper analyticsHelper){
        this.analyticsHelper = analyticsHelper;
    }
    public CacheAnalyticsHelper(PluginLicenseManager licenseManager,HostLicenseInformation hostLicenseInformation){

        // Builds the AnalyticsHelper from the host, plugin and client info gathered by
        // ScriptUtils, plus this class's class loader.
        this(new AnalyticsHelper(ScriptUtils.getHostInfo(hostLicenseInformation), ScriptUtils.getPluginInfo(licenseManager), ScriptUtils.getClientInfo(),
                CacheAnalyticsHelper.class.getClassLoader()));

    }


    /**
     * Seperate method to handle event
     * @param collectionName event collection to post to
     * @param type event type, the collection's event name if null
     */
    public void postAnalyticsEvent(AnalyticEvent.Event collectionName,String type) {

        try {
            // A null collection posts nothing. A null type falls back to the collection's own
            // event name, so postInstallUninstallEvent(INSTALL) sends a type equal to
            // INSTALL.getEvent().
            if (collectionName != null) {

                Map<String, Object> analyticsEventDataMap = new HashMap();
                analyticsEventDataMap.put("type",(type==null)?collectionName.getEvent():type);
                analyticsHelper.postAnalyticsEvent(collectionName.getEvent(), analyticsEventDataMap);
            }
        }catch(Throwable e){
            log.debug("Error while posting " + collectionName.getEvent() + " event analytics ",e);
        }


    }


    /**
     * Method to post global config event  Analytic Type : Settings
     * @param configBean GlobalConfigBean
     */
    public void postGlobalConfigAnalyticsEvent(GlobalConfigBean configBean) {

        try {
            if (configBean != null) {

                Map<String, Object> analyticsEventDataMap = new HashMap();
                analyticsEventDataMap.put("type",AnalyticEvent.Event.GLOBALCONFIG.getEvent());
                // The bean object itself goes into the map; turning it into the posted form is
                // left to AnalyticsHelper.
                analyticsEventDataMap.put("settings", configBean);
                analyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.GLOBALCONFIG.getEvent(), analyticsEventDataMap);
            }

        }catch(Throwable e){
            log.debug("Error while posting globalconfig event analytics",e);
        }


    }

    /**
     * Method to post for create event for cached and future macro creation  Analytic Type : Event Type MACRO
     * @param macroName name of the macro
     * @param parameters macro parameters
     */
    public void postNewMacroAnalytics(String macroName,final Map<String,String> parameters){

            // Null parameters post nothing. This method has no catch, so exceptions from posting
            // reach the caller.
            if(parameters!=null) {

                // Copies the macro's parameters, so later changes to the source map do not alter
                // the event data.
                Map<String,String> paramMap = new HashMap<String,String>(parameters);

                Map<String, Object> analyticsEventDataMap = new HashMap();
                analyticsEventDataMap.put("type", AnalyticEvent.SubEvent.NEWMACRO.getEvent());
                analyticsEventDataMap.put("macroName",macroName);
                analyticsEventDataMap.put("macroParams",paramMap);
                analyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.MACRO.getEvent(), analyticsEventDataMap);
            }
    }

    /**
     * Method to post analytics for installation or un installation event
     */
    public void postInstallUninstallEvent(AnalyticEvent.Event eventType){
        postAnalyticsEvent(eventType,null);
    }

    /**
     * Method to post for error analytics
     * @param errorMessage String
     */
    public void postErrorEvent(String errorMessage ) {

        try {

            Map<String, Object> analyticsEventDataMap = new HashMap();
            analyticsEventDataMap.put("type", AnalyticEvent.Event.ERROR.getEvent());
            analyticsEventDataMap.put("error",errorMessage);
            analyticsHelper.postAnalyticsEvent(AnalyticEvent.Event.ERROR.getEvent(), analyticsEventDataMap);

        }catch(Throwable e){
            log.debug("Error while posting " + AnalyticEvent.Event.ERROR.getEvent() + " event analytics ",e);
        }


    }

    public Map<String,Object> convertToMap(final Object bean){

        ObjectMapper m = new ObjectMapper();
        Map<String, Object> beanMap = null;

        // Jackson maps the bean's properties to map entries. A null bean gives a null map, which
        // adjustDateFields checks for.
        beanMap = m.convertValue(bean, Map.class);

        adjustDateFields(bean,beanMap);

        return beanMap;
    }

    private void adjustDateFields(final Object bean,final Map<String,Object> beanMap){

        if(beanMap!=null) {

            // Only CacheParamBean and FutureParamBean get this date fix; any other bean's map is
            // returned as Jackson built it. The configUpdated entry is replaced with a new Date
            // made from the bean's getTime() milliseconds, so it holds a Date object rather than
            // Jackson's converted form. If configUpdated is null, the entry is left unchanged.
            if (bean instanceof CacheParamBean) {
                if (((CacheParamBean)bean).getConfigUpdated() != null)
                    beanMap.put("configUpdated", new Date(((CacheParamBean)bean).getConfigUpdated().getTime()));
            } else if (bean instanceof FutureParamBean) {
                if (((FutureParamBean)bean).getConfigUpdated() != null)
                    beanMap.put("configUpdated", new Date(((FutureParamBean)bean).getConfigUpdated().getTime()));
            }


        }


    }


}
