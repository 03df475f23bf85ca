/*
 * Contract for creating, reading, updating and removing the plugin's single global config record,
 * with the bean as input and the persisted entity as result.
 */
package org.ellaria.confluence.table.ao.service;

import com.atlassian.confluence.macro.MacroExecutionException;

import org.ellaria.confluence.table.ao.domain.GlobalConfigBean;
import org.ellaria.confluence.table.ao.entity.GlobalConfigEntity;

public interface GlobalConfigService {
    public GlobalConfigEntity addGlobalConfig(GlobalConfigBean globalConfig) throws MacroExecutionException;

    public GlobalConfigEntity updateGlobalConfig(GlobalConfigBean globalConfig) throws MacroExecutionException;

    public GlobalConfigEntity getGlobalConfig();

    public void removeGlobalConfig();
}
