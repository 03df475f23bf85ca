/*
 * Supplies Confluence's app-to-cloud migration with this app's global settings and profiles. When
 * a migration starts, it reads on/off flags from the global config and a serialized profile list
 * from Bandana, and pairs each entry with an identically named cloud key. ScriptUtils then
 * assembles a JSON payload, which is written into the single app-data stream opened for the
 * transfer. The key getters identify the app on the server and cloud sides, and the scope set
 * declares which data the migration may touch.
 */
package org.ellaria.confluence.table.service;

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
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.util.ConfigurationHelper;
import org.ellaria.confluence.table.util.Util;

/**
 * Registered as a Spring component and exported as an OSGi service, which lets the migration
 * framework find it as a DiscoverableListener.
 */
@Component
@ExportAsService
public class AppMigrationServiceImpl implements DiscoverableListener {
	private static final Logger log = LoggerFactory.getLogger(AppMigrationServiceImpl.class);

	private final BandanaManager bandanaManager;
	private final GlobalConfigService configService;

	@Inject
	public AppMigrationServiceImpl(final BandanaManager bandanaManager, final ManageProfileService profileService, final GlobalConfigService configService) {
		this.bandanaManager = bandanaManager;
		this.configService = configService;
	}

	@Override
	public void onStartAppMigration(final AppCloudMigrationGateway gateway, final String transferId,
			final MigrationDetailsV1 migrationDetails) {
		// try-with-resources closes the app-data stream on every exit, including when building the
		// payload throws.
		try (final OutputStream globalConfigStream = gateway.createAppData(transferId)) {
			log.info("Table Migration started... AT");

			final ConfigurationHelper config = new ConfigurationHelper(configService);
			final Map<String, String> configMap = new HashMap<>();
			// Booleans are encoded as the strings on and off; for example, when JavaScript is
			// allowed the map gets allowJavascript=on.
			configMap.put("allowJavascript", config.getAllowJavascript() ? "on" : "off");
			configMap.put("allowWhitelistedUrls", config.getAllowWhitelistedUrls() ? "on" : "off");
			configMap.put("sendStatistics", config.getSendStatistics() ? "on" : "off");
			configMap.put("profiles", Util.buildProfilesForMigration(bandanaManager));

			// Maps each server key to the cloud key it is stored under; all four names are
			// identical here.
			final Map<String, String> cloudKeysMap = new HashMap<>();
			cloudKeysMap.put("allowWhitelistedUrls", "allowWhitelistedUrls");
			cloudKeysMap.put("allowJavascript", "allowJavascript");
			cloudKeysMap.put("sendStatistics", "sendStatistics");
			cloudKeysMap.put("profiles", "profiles");

			final String jsonPayload = ScriptUtils.buildAppDataCustomToMigrate(bandanaManager, "org.ellaria.confluence.table", configMap,
					cloudKeysMap);
			log.debug("Migration payload {}", jsonPayload);

			globalConfigStream.write(jsonPayload.getBytes());

		} catch (final IOException e) {
			log.error("Error uploading files to the cloud", e);
			throw new UncheckedIOException(e);
		} catch (final Exception e) {
			log.error("Error uploading files to the cloud", e);
		}
	}

	/**
	 * Returns the same string as getServerAppKey, so the app keeps one key on both server and
	 * cloud.
	 */
	@Override
	public String getCloudAppKey() {
		return "org.ellaria.confluence.table";
	}

	@Override
	public String getServerAppKey() {
		return "org.ellaria.confluence.table";
	}

	/**
	 * Returns a mutable HashSet holding four scopes.
	 */
	@Override
	public Set<AccessScope> getDataAccessScopes() {
		return Stream
				.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY,
						AccessScope.MIGRATION_TRACING_PRODUCT)
				.collect(Collectors.toCollection(HashSet::new));
	}
}
