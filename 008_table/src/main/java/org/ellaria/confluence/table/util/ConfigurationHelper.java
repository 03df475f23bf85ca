/*
 * Wraps the global configuration entity read from GlobalConfigService and answers each setting
 * with a fixed default when no entity is available. The constructor loads the entity once, and the
 * getters read that cached copy.
 */
package org.ellaria.confluence.table.util;

import com.atlassian.confluence.macro.MacroExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.table.ao.entity.GlobalConfigEntity;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;

public class ConfigurationHelper {

    static final Logger log = LoggerFactory.getLogger(ConfigurationHelper.class);

    private final GlobalConfigService configService;
    private GlobalConfigEntity globalConfigEntity = null;

    public ConfigurationHelper(GlobalConfigService configService) throws MacroExecutionException {
        this.configService = configService;
        setGlobalConfigEntity();
    }

    /**
     * Loads only while the cached entity is null, so repeated calls do not fetch again; if the
     * service returned null, the next call tries again.
     */
    public void setGlobalConfigEntity() throws MacroExecutionException {
        if(globalConfigEntity == null){
            log.debug("retrieved configService:{}", configService);
            globalConfigEntity = configService.getGlobalConfig();
        }
    }

    /**
     * Defaults without an entity: this getter and getAllowJavascript answer true, and the two URL
     * getters answer false.
     */
    public boolean getSendStatistics() {
        return globalConfigEntity == null || globalConfigEntity.getSendStatistics();
    }

    public boolean getAllowWhitelistedUrls() {
        return globalConfigEntity != null && globalConfigEntity.getAllowWhitelistedUrls();
    }

    public boolean getBlacklistDomains() {
        return globalConfigEntity != null && globalConfigEntity.getBlacklistDomains();
    }

    public boolean getAllowJavascript() {
        return globalConfigEntity == null || globalConfigEntity.getAllowJavascript();
    }

    /**
     * A stored null limit also falls back to 1000.
     */
    public Long getMaximumAttachments() {
        return globalConfigEntity != null && globalConfigEntity.getMaximumAttachments() != null
                ? globalConfigEntity.getMaximumAttachments() : 1000l;
    }
}
