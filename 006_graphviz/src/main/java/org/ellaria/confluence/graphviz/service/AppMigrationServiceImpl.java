/*
 * When a server-to-cloud app migration starts, gathers the graphviz global settings and every
 * stored profile into one JSON payload. It then writes that payload to the app-data stream the
 * migration gateway opens for the transfer. Profiles come from ManageProfileService as JSON.
 * ScriptUtils builds the payload from Bandana under the graphviz config context, using two maps:
 * one of server setting names with their values, and one of server names with their cloud names.
 * The remaining methods tell the migration framework which app keys and data access scopes this
 * listener covers.
 */
package org.ellaria.confluence.graphviz.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.scriptutil.ScriptUtils;

@Component
@ExportAsService
public class AppMigrationServiceImpl implements DiscoverableListener {
    private static final Logger log = LoggerFactory.getLogger(AppMigrationServiceImpl.class);
    private final BandanaManager bandanaManager;
    private final ManageProfileService profileService;

    @Inject
    public AppMigrationServiceImpl(BandanaManager bandanaManager, ManageProfileService profileService) {
        this.bandanaManager = bandanaManager;
        this.profileService = profileService;
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {
        try {
            // Setting names mapped to the values handed to the payload builder; the profiles entry
            // holds serialised profile JSON rather than an on flag.
            Map<String, String> configMap = new HashMap<>();
            configMap.put("allowWhitelistedUrls", "on");
            configMap.put("sendStatistics", "on");
            configMap.put("com.atlassian.confluence.extra.graphviz.config.allowJavascript", "on");
            configMap.put("profiles", ScriptUtils.appDatatoJson(profileService.getProfilesForMigration()));
            // Each server key listed here is given its cloud name; only the JavaScript flag is
            // renamed, from its fully qualified key to allowJavaScript.
            Map<String, String> cloudKeysMap = new HashMap<>();
            cloudKeysMap.put("allowWhitelistedUrls", "allowWhitelistedUrls");
            cloudKeysMap.put("com.atlassian.confluence.extra.graphviz.config.allowJavascript", "allowJavaScript");
            cloudKeysMap.put("sendStatistics", "sendStatistics");
            cloudKeysMap.put("profiles", "profiles");
            String jsonPayload = ScriptUtils.buildAppDataCustomToMigrate(bandanaManager, "com.atlassian.confluence.extra.graphviz.config", configMap, cloudKeysMap);
            // The payload carries profile credentials, so it is not logged
            log.info("onStartAppMigration GVIZ");
            // The stream is closed only after a successful write; if write throws, the error is
            // logged and rethrown, so the migration fails.
            OutputStream globalConfigStream = gateway.createAppData(transferId);
            globalConfigStream.write(jsonPayload.getBytes());
            globalConfigStream.close();
        } catch (IOException e) {
            log.error("Error uploading graphviz app data to the cloud", e);
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            log.error("Error uploading graphviz app data to the cloud", e);
        }
    }

    /**
     * The cloud key is the same string as the server key.
     */
    public String getCloudAppKey() {
        return "com.atlassian.confluence.extra.graphviz";
    }

    @Override
    public String getServerAppKey() {
        return "com.atlassian.confluence.extra.graphviz";
    }

    public Set<AccessScope> getDataAccessScopes() {
        // A new mutable set is built on every call.
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT).collect(Collectors.toCollection(HashSet::new));
    }
}
