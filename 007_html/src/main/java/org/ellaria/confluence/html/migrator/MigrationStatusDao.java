/*
 * Persists a single migration status string in Confluence's global Bandana context, under the key
 * migration_key inside a shared map stored at org.ellaria.confluence.html.migrationParamsMap.
 * Saving reads that map, creates it when it is absent, replaces only its migration_key entry and
 * writes the whole map back, so any other entries survive. Reading fetches the same map and turns
 * the migration_key value into a MigrationStatus through ScriptUtils.getMap and Jackson.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.html.bean.MigrationStatus;
import org.ellaria.confluence.scriptutil.ScriptUtils;

@Component
public class MigrationStatusDao {
    private static final Logger log = LoggerFactory.getLogger(MigrationStatusDao.class);
    @ComponentImport
    private final BandanaManager bandanaManager;

    @Autowired
    public MigrationStatusDao(final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Returns the map just written, including any entries it already held; a second save
     * overwrites migration_key rather than adding another entry.
     */
    public Map<String, String> saveMigrationStatus(MigrationStatus migrationStatus) throws Exception {
        Map<String, String> map = (Map) bandanaManager.getValue(new ConfluenceBandanaContext(),
                "org.ellaria.confluence.html.migrationParamsMap");
        if (map == null) {
            map = new HashMap<String, String>();
        }
        map.put("migration_key", migrationStatus.getMigrationStatusBuilder());
        bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.html.migrationParamsMap",
                map);
        return map;
    }

    /**
     * Yields null when the Bandana map is missing, when it has no migration_key entry, or when
     * that entry becomes an empty map; a null argument makes it read the map from Bandana itself.
     */
    private MigrationStatus loadMigrationStatus(Map<String, String> map) throws Exception {
        MigrationStatus migratorBean = null;
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> migratorMap = null;
        if (map == null) {
            map = this.loadMigrationStatusAsMap();
        }

        if (map != null) {
            migratorMap = ScriptUtils.getMap(map.get("migration_key"));
        }
        if (migratorMap != null && !migratorMap.isEmpty()) {
            // Jackson maps each key of migratorMap onto the MigrationStatus property of the same
            // name.
            migratorBean = mapper.convertValue(migratorMap, MigrationStatus.class);
            log.info("loadMigrationStatus: " + migratorBean.getMigrationStatusBuilder());
        } else {
            log.info("Bandana entry not found");
        }
        return migratorBean;
    }

    public MigrationStatus getMigrationStatus() throws Exception {
        log.info("Loading migration status ");
        // The map is read once here and passed in, so loadMigrationStatus skips its own read
        // unless Bandana returned null.
        return this.loadMigrationStatus(this.loadMigrationStatusAsMap());
    }

    private Map<String, String> loadMigrationStatusAsMap() throws Exception {
        Map<String, String> map = (Map) bandanaManager.getValue(new ConfluenceBandanaContext(),
                "org.ellaria.confluence.html.migrationParamsMap");
        log.info("Loading migration status as map {}" + map);
        return map;
    }

}
