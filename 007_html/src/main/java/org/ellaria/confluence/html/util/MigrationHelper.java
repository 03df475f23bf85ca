/*
 * Moves four global settings in Bandana from older keys to keys under the html prefix.
 * migrateGlobalConfig acts only when needsMigration finds a non-blank value under at least one old
 * key. For each old key with a value, it copies that value to the new key only when the new key is
 * blank, normalizing it to "on" or "off". It then removes the old key. Because old keys are
 * deleted once handled, a later run finds nothing to migrate.
 */
package org.ellaria.confluence.html.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationHelper {
    
    private final Logger log = LoggerFactory.getLogger(MigrationHelper.class);
     
    @ComponentImport   
    private final BandanaManager bandanaManager;
    
    /**
     * Reads go through this shared no-argument context, while writes and removals build new
     * no-argument contexts; both refer to the same global scope.
     */
    private static final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

    public MigrationHelper(BandanaManager bandanaManager)  {
        this.bandanaManager = bandanaManager;
    }
    
    /**
     * Any exception is logged at error and ends the run, so the keys after the failing one stay
     * under their old names until the next call.
     */
    public void migrateGlobalConfig() {
      try {
        if (needsMigration()) {
          String oldDisableSecureProcessing = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.disableSecureProcessing");
          if (StringUtils.isNotBlank(oldDisableSecureProcessing)) {
            String newDisableSecureProcessing = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.disableSecureProcessing");
            // An existing new value wins: old "on" with new "off" keeps "off", and the old key is
            // still removed.
            if (!StringUtils.isNotBlank(newDisableSecureProcessing)) {
              setConfigParamValue("org.ellaria.confluence.html.disableSecureProcessing", oldDisableSecureProcessing);
            }
            // Removal happens whether or not the value was copied, so the old key never survives a
            // successful step.
            bandanaManager.removeValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.disableSecureProcessing");
          }
          String oldAllowWhitelistedUrl = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.allowWhitelistedUrls");
          if (StringUtils.isNotBlank(oldAllowWhitelistedUrl)) {
            String newAllowWhitelistedUrl = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowWhitelistedUrls");
            if (!StringUtils.isNotBlank(newAllowWhitelistedUrl)) {
              setConfigParamValue("org.ellaria.confluence.html.allowWhitelistedUrls", oldAllowWhitelistedUrl);
            }
            bandanaManager.removeValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.allowWhitelistedUrls");
          }
          String oldAllowJavaScript = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.allowJavascript");
          if (StringUtils.isNotBlank(oldAllowJavaScript)) {
            String newAllowJavaScript = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.allowJavascript");
            if (!StringUtils.isNotBlank(newAllowJavaScript)) {
              setConfigParamValue("org.ellaria.confluence.html.allowJavascript", oldAllowJavaScript);
            }
            bandanaManager.removeValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.allowJavascript");
          }
          String oldSendStatistics = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.sendStatistics");
          if (StringUtils.isNotBlank(oldSendStatistics)) {
            String newSendStatistics = (String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.sendStatistics");
            if (!StringUtils.isNotBlank(newSendStatistics)) {
              setConfigParamValue("org.ellaria.confluence.html.sendStatistics", oldSendStatistics);
            }
            bandanaManager.removeValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.sendStatistics");
          }
        }
      } catch(Exception e) {
        log.error("Error while doing the migration", e);
      }
    }

    private void setConfigParamValue(String newConfigKey, String oldConfigValue) {
      // Callers pass only non-blank values, so this never sees null; anything other than exactly
      // "on" is stored as "off", e.g. "ON" or "true" become "off".
      if (oldConfigValue.equals("on")) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), newConfigKey, "on");
      } else {
        bandanaManager.setValue(new ConfluenceBandanaContext(), newConfigKey, "off");
      }
    }

    /**
     * True when any of the four old keys holds a non-blank value; evaluation stops at the first
     * one found, and the check order does not affect the result.
     */
    private boolean needsMigration() {
        return StringUtils.isNotBlank((String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.disableSecureProcessing"))
                || StringUtils.isNotBlank((String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.allowWhitelistedUrls"))
                || StringUtils.isNotBlank((String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.sendStatistics"))
                || StringUtils.isNotBlank((String) bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.allowJavascript"));
    }


}
