/*
 * Stores the global config through Active Objects, treating the first row returned by find as the
 * only config. Add creates a row only when none exists and otherwise returns the existing row
 * unchanged; update changes an existing row and returns null when none exists. Both copy only the
 * bean's non-null fields before saving, and both wrap failures in MacroExecutionException.
 */
package org.ellaria.confluence.table.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.table.ao.domain.GlobalConfigBean;
import org.ellaria.confluence.table.ao.entity.GlobalConfigEntity;

@Component
public class GlobalConfigServiceImpl implements GlobalConfigService {
    private static Logger logger = LoggerFactory.getLogger(GlobalConfigServiceImpl.class);
    @ComponentImport
    private final ActiveObjects activeObjects;

    @Autowired
    public GlobalConfigServiceImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public GlobalConfigEntity addGlobalConfig(GlobalConfigBean sourceConfig) throws MacroExecutionException {
        logger.info("Adding new GlobalConfig to AO");
        // Stays 0 unless a row was created and its ID read, so the catch block deletes config only
        // when creation got that far.
        int configId = 0;
        GlobalConfigEntity destConfig = getGlobalConfig();
        try {
            // When a row already exists, sourceConfig is ignored and the stored row is returned as
            // it is.
            if (destConfig == null) {
                destConfig = activeObjects.create(GlobalConfigEntity.class);
                configId = destConfig.getID();
                copyAndSaveConfig(sourceConfig, destConfig);
                logger.info("Added Global Configuration. ");
            }
            return destConfig;
        } catch (Exception e) {
            logger.error("Error while creating Global config ", e);
            if (configId > 0) {
                // Deletes every config row, not just the one created above.
                removeGlobalConfig();
            }
            // For a failure before creation the message reads like "Error while creating Global
            // config 0 : <cause>".
            throw new MacroExecutionException("Error while creating Global config " + configId + " : " + e.getMessage());
        }
    }

    @Override
    public GlobalConfigEntity updateGlobalConfig(GlobalConfigBean sourceConfig) throws MacroExecutionException {
        GlobalConfigEntity destConfig = null;
        try {
            destConfig = getGlobalConfig();

            if (destConfig != null) {
                logger.debug("Updated existing Global Configuration : {}", sourceConfig);
                copyAndSaveConfig(sourceConfig, destConfig);
                return destConfig;
            }
            logger.info("No record found to update.");
            // Here destConfig is still null, so callers get null when there is nothing to update.
            return destConfig;
        } catch (Exception e) {
            logger.error("Error while updating Global config ", e);
            throw new MacroExecutionException("Error while updating Global config : " + e.getMessage());
        }
    }

    /**
     * Null bean fields are skipped, so a bean with only sendStatistics=false changes that one
     * column and saves the others as they were.
     */
    private void copyAndSaveConfig(GlobalConfigBean sourceConfig, GlobalConfigEntity destConfig) {
        if (sourceConfig.isAllowWhitelistedUrls() != null) {
            destConfig.setAllowWhitelistedUrls(sourceConfig.isAllowWhitelistedUrls());
        }
        if (sourceConfig.isSendStatistics() != null) {
            destConfig.setSendStatistics(sourceConfig.isSendStatistics());
        }
        if (sourceConfig.isBlacklistDomains() != null) {
            destConfig.setBlacklistDomains(sourceConfig.isBlacklistDomains());
        }
        if (sourceConfig.isAllowJavascript() != null) {
            destConfig.setAllowJavascript(sourceConfig.isAllowJavascript());
        }
        if (sourceConfig.isAllowJavaScriptWarning() != null) {
            destConfig.setAllowJavaScriptWarning(sourceConfig.isAllowJavaScriptWarning());
        }
        if (sourceConfig.getMaximumAttachments() != null) {
            destConfig.setMaximumAttachments(sourceConfig.getMaximumAttachments());
        }
        // The setters only change the entity in memory; save writes them to the database.
        destConfig.save();
    }

    @Override
    public void removeGlobalConfig() {
        // Find with no criteria returns all rows, so every config row is deleted; with no rows the
        // delete gets an empty array.
        activeObjects.delete(activeObjects.find(GlobalConfigEntity.class));
        logger.debug("Global Configuration removed.");
    }

    @Override
    public GlobalConfigEntity getGlobalConfig() {
        // Rows come back in no stated order; index 0 is used and any further rows are ignored.
        GlobalConfigEntity[] configs = activeObjects.find(GlobalConfigEntity.class);
        if (configs != null && configs.length > 0) {
            logger.debug("Global config is: " + configs[0].toString());
            return configs[0];
        } else {
            logger.info("Global Configuration not found.");
        }
        return null;
    }
}
