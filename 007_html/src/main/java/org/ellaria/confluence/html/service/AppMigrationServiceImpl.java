/*
 * Listens for Confluence cloud app migration and, when one starts, uploads a single JSON document
 * of this app's settings and profiles as app data for the transfer.
 * ScriptUtils.buildAppDataCustomToMigrate builds the payload from Bandana, a map of values keyed
 * by server name and a map of key names. The payload is then written to the stream the gateway
 * opens for transferId. The class also declares the app keys and the data access scopes the
 * gateway checks.
 */
package org.ellaria.confluence.html.service;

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
  private final ManageProfileService manageProfileService;

@Inject
  public AppMigrationServiceImpl(
      BandanaManager bandanaManager, ManageProfileService profileService) {
    this.bandanaManager = bandanaManager;
    this.manageProfileService = profileService;
  }

  @Override
  public void onStartAppMigration(
      AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {
    try {
      log.info("HTML Migration started...");
      // Three of the entries have fixed values here; profiles holds the JSON form of
      // getProfilesForMigration.
      Map<String, String> configMap = new HashMap<>();

      configMap.put("allowWhitelistedUrls", "off");
      configMap.put("allowJavascript", "on");
      configMap.put("sendStatistics", "on");
      configMap.put("profiles", ScriptUtils.appDatatoJson(manageProfileService.getProfilesForMigration()));

      // Pairs the same four keys with a second name, which differs only for allowJavascript,
      // mapped to allowJavaScript.
      Map<String, String> cloudKeysMap = new HashMap<>();
      cloudKeysMap.put("allowWhitelistedUrls", "allowWhitelistedUrls");
      cloudKeysMap.put("allowJavascript", "allowJavaScript");
      cloudKeysMap.put("sendStatistics", "sendStatistics");
      cloudKeysMap.put("profiles", "profiles");
      String jsonPayload = ScriptUtils.buildAppDataCustomToMigrate(this.bandanaManager,
          "org.ellaria.confluence.html", configMap, cloudKeysMap);
      log.debug("Migration payload {}", jsonPayload);
      // The stream is only closed on success; if write throws, it is left open and the error is
      // logged and rethrown, so the migration fails.
      OutputStream globalConfigStream = gateway.createAppData(transferId);
      // getBytes() with no argument encodes using the platform default charset.
      globalConfigStream.write(jsonPayload.getBytes());
      globalConfigStream.close();
    } catch (IOException e) {
      log.error("Error uploading files to the cloud", e);
      throw new UncheckedIOException(e);
    } catch (Exception e) {
      log.error("Error uploading files to the cloud", e);
    }
  }

  /**
   * The cloud app key of this app.
   */
  @Override
  public String getCloudAppKey() {
    return "org.ellaria.confluence.html";
  }

  /**
   * The server app key of this app.
   */
  @Override
  public String getServerAppKey() {
    return "org.ellaria.confluence.html";
  }

  /**
   * Scopes this listener needs at the cloud migration gateway.
   */
  @Override
  public Set<AccessScope> getDataAccessScopes() {
    // Builds a new mutable HashSet of four scopes on each call.
    return Stream.of(
            AccessScope.APP_DATA_OTHER,
            AccessScope.PRODUCT_DATA_OTHER,
            AccessScope.MIGRATION_TRACING_IDENTITY,
            AccessScope.MIGRATION_TRACING_PRODUCT)
        .collect(Collectors.toCollection(HashSet::new));
  }
}
