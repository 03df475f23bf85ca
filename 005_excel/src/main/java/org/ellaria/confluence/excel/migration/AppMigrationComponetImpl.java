package org.ellaria.confluence.excel.migration;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.scriptutil.ScriptUtils;

@Component
@ExportAsService
public class AppMigrationComponetImpl implements DiscoverableListener{

	private static final Logger log = LoggerFactory
			.getLogger(AppMigrationComponetImpl.class);

	@ComponentImport
	private PluginLicenseManager licenseManager;
	private HostLicenseInformation hostLicenseInformation;
	private BandanaManager bandanaManager;
	private ManageProfileService manageProfileService;
	
	@Inject
	public AppMigrationComponetImpl(PluginLicenseManager pluginLicenseManager,BandanaManager bandanaManager,ManageProfileService manageProfileService) {
		this.licenseManager = pluginLicenseManager;
		this.bandanaManager=bandanaManager;
		this.manageProfileService = manageProfileService;
	}
	

	/**
	 * This is implementation of listener interface for App data migration from server to cloud
	 */
	@Override
	public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId,
			MigrationDetailsV1 migrationDetails) {
		try {
			log.info("Excel App migration started");
			Map<String,String> configMap = new HashMap<String,String>();
			// Defaults sent for the global settings; these keys are paired one to one with the
			// cloud names in cloudKeysMap below.
			configMap.put("allowWhitelistedUrls","off");
			configMap.put("sendStatistics","on");
			configMap.put("maxRowsLimit","100");
			configMap.put("fileSize","1");
			
			// Add Profiles in config map
			configMap.put("profiles",ScriptUtils.appDatatoJson(manageProfileService.getProfilesForMigration()));
			
			//Host info
			Map<String,Object> hostAnalyticsData = ScriptUtils.getHostInfo(hostLicenseInformation);
			// Falls back to "unavailable" when host info or its SEN is missing, so the payload
			// always carries a hostSEN entry.
			String hostSen = Objects.isNull(hostAnalyticsData) || Objects.isNull(hostAnalyticsData.get("hostSEN")) ? "unavailable" : hostAnalyticsData.get("hostSEN").toString(); 
			configMap.put("hostSEN",hostSen);
			
			Map<String,String> cloudKeysMap = new HashMap<String,String>();
			cloudKeysMap.put("allowWhitelistedUrls","allowWhitelistedUrls");
			cloudKeysMap.put("sendStatistics","sendStatistics");
			// Maps server key names to cloud key names; two of them differ, maxRowsLimit to
			// maxRowLimit and fileSize to maxFileSize.
			cloudKeysMap.put("maxRowsLimit","maxRowLimit");
			cloudKeysMap.put("fileSize","maxFileSize");
			cloudKeysMap.put("profiles","profiles");
			cloudKeysMap.put("hostSEN","hostSEN");
			
			// Building the JSON payload to migrate
			String jsonPayload = ScriptUtils.buildAppDataCustomToMigrate(bandanaManager,"org.ellaria.confluence.excel",configMap,cloudKeysMap);
			
			// Writing the payload into the app data output stream
			OutputStream globalConfigStream = gateway.createAppData(transferId);
			// Uses the platform default charset for the payload bytes.
			globalConfigStream.write(jsonPayload.getBytes());
			// The stream is closed only on success; if the write throws, it is left open and the
			// error is logged and rethrown.
			globalConfigStream.close();
			log.info("Completed AppData writing into migration output stream object");
		} catch (IOException e) {
			// Writing the app data failed: logged and rethrown, so the migration fails.
			log.error("Error uploading files to the cloud", e);
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			// Other errors are logged and not rethrown, so the migration goes on without this
			// app's data.
			log.error("Error uploading files to the cloud", e);
		}
	}

	@Override
	public String getCloudAppKey() {
		return "org.ellaria.confluence.excel";
	}

	@Override
	public String getServerAppKey() {
		return "org.ellaria.confluence.excel";
	}

	@Override
	public Set<AccessScope> getDataAccessScopes() {
		// A mutable HashSet of the scopes the migration service must grant before this listener
		// receives data.
		return Stream
				.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER,
						AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT)
				.collect(Collectors.toCollection(HashSet::new));
	}

}
