/*
 * Drives the admin side of the excel plug-in through the host. It covers the settings screen with
 * its refusals and the REST profiles, and it shows that the macro opens a profile's URL with that
 * profile's credentials. It also covers what cloud migration writes. Each test starts from the
 * fresh host and admin user that ExcelTestBase sets up, and reads back what was saved under the
 * plug-in's key prefix.
 */
package org.ellaria.confluence.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.Test;

class ExcelAdminTest extends ExcelTestBase {

	/**
	 * A saved setting as the macro reads it: the global context, under the plug-in's prefix.
	 */
	static Object stored(String key) {
		return StandIn.service(BandanaManager.class).getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel." + key);
	}

	@Test
	void settingsScreenSavesWhatTheMacroReads() throws Exception {
		// Before anything is saved, the screen shows Legacy as the processing option.
		assertTrue(host.action("configure", null, Map.of()).contains("value=\"Legacy\" checked"));
		// The fields go through only with confirm. The form field blacklistDomains is stored under
		// allowBlacklistDomainsOption, and sendStatistics, which is not sent, is stored as off.
		String saved = host.action("doconfigure", null, Map.of("confirm", "true", "processOption", "Current", "fileSize", "2", "maxRowsLimit", "50",
				"blacklistDomains", "on"));
		assertTrue(saved.contains("Settings saved.") && saved.contains("value=\"Current\" checked") && saved.contains("name=\"maxRowsLimit\" value=\"50\""), saved);
		assertEquals("Current", stored("processOption"));
		assertEquals("on", stored("allowBlacklistDomainsOption"));
		assertEquals("off", stored("sendStatistics"));
		// The admin display links to the configure screen, and both the admin section and its
		// configure item are shown.
		assertTrue(host.action("display", null, Map.of()).contains("<a href=\"configure.action\">Excel configuration</a>"));
		assertEquals(Map.of("web-section excel-admin-section", true, "web-item excel-configure", true), host.webItems());
	}

	@Test
	void settingsRefusals() throws Exception {
		// Without confirm nothing is saved. The same holds for a row limit that is not a whole
		// number, so maxRowsLimit stays unset.
		assertTrue(host.action("doconfigure", null, Map.of("processOption", "Current")).contains("The settings could not be saved."));
		assertTrue(host.action("doconfigure", null, Map.of("confirm", "true", "maxRowsLimit", "many")).contains("The maximum row limit must be a whole number."));
		assertEquals(null, stored("maxRowsLimit"));
		// An ordinary user is refused the screen and the save, by GET and by POST alike, and
		// fileSize stays unset.
		AuthenticatedUserThreadLocal.set(new StandInUser("bob", false));
		assertEquals("notpermitted", host.action("configure", null, Map.of()));
		assertEquals("notpermitted", host.action("doconfigure", null, Map.of("confirm", "true", "fileSize", "7")));
		assertEquals("notpermitted", host.action("POST", "doconfigure", null, Map.of("confirm", "true", "fileSize", "7")));
		assertEquals(null, stored("fileSize"));
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
		// A settings file in the host's home that sets READ_ONLY makes the save fail and hides the
		// configure item.
		Files.writeString(home.resolve("settings.properties"), "accessMode=READ_ONLY\n");
		assertTrue(host.action("doconfigure", null, Map.of("confirm", "true", "processOption", "Current")).contains("The site is read-only"));
		assertEquals(null, stored("processOption"));
		assertFalse(host.webItems().get("web-item excel-configure"));
	}

	@Test
	void profilesOverRestUsedByTheMacro() throws Exception {
		// The profile's URL is the local server's base address, and the macro adds /book.xlsx to
		// it through its url parameter.
		String base = serve("book.xlsx", workbook(new XSSFWorkbook()));
		String profile = "{\"profileName\":\"files\",\"profileType\":\"basic\",\"url\":\"" + base + "\",\"user\":\"bob\",\"password\":\"secret\"}";
		assertEquals(200, host.rest("POST", "/rest/excel/1.0/profiles", profile).getStatus());
		// The same profile name in other letter case is refused with 400, so names are told apart
		// without regard to case.
		assertEquals(400, host.rest("POST", "/rest/excel/1.0/profiles", profile.replace("files", "FILES")).getStatus());
		assertEquals("[\"files\"]", PluginHost.entity(host.rest("GET", "/rest/excel/1.0/macroprofiles", null)));
		// the password is kept encrypted with the key made when the plug-in was enabled
		String password = StandIn.service(ManageProfileService.class).getProfileBeanForProfileName("files").getPassword();
		assertNotEquals("secret", password);
		// The stored password decrypts back to the one sent, and the key file lies in the shared
		// home under the plug-in's name.
		assertEquals("secret", EncryptDecryptHelper.decryptText(password));
		assertTrue(Files.isRegularFile(home.resolve("shared-home/org.ellaria.confluence.excel/org.ellaria.confluence.excel.key")));

		// The HYPERLINK formula shows as a link with its name and address. The server saw Basic
		// authentication built from the profile's user and password.
		String html = excel("profile=files", "url=/book.xlsx", "sheets=Fruit");
		assertTrue(html.contains("<a href=\"https://example.org/apple\">about apples</a>"), html);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)), authorization);

		// After the PUT, the next request uses the new password, so the macro reads the profile
		// anew on each render.
		assertEquals(200, host.rest("PUT", "/rest/excel/1.0/profiles/files", profile.replace("secret", "other")).getStatus());
		excel("profile=files", "url=/book.xlsx");
		assertEquals("Basic " + Base64.getEncoder().encodeToString("bob:other".getBytes(StandardCharsets.UTF_8)), authorization);
		assertEquals(200, host.rest("DELETE", "/rest/excel/1.0/profiles/files", null).getStatus());
		assertEquals("[]", PluginHost.entity(host.rest("GET", "/rest/excel/1.0/macroprofiles", null)));

		// An ordinary user may not create profiles: 403.
		AuthenticatedUserThreadLocal.set(new StandInUser("bob", false));
		Response refused = host.rest("POST", "/rest/excel/1.0/profiles", profile);
		assertEquals(403, refused.getStatus());
	}

	@Test
	void cloudMigrationWritesSettingsAndProfiles() throws Exception {
		// Loading the plug-in leaves its upgrade build setting at 1.
		assertEquals(1, HostStore.setting(null, "standin.upgrade.build:org.ellaria.confluence.excel"));
		host.rest("POST", "/rest/excel/1.0/profiles", "{\"profileName\":\"files\",\"url\":\"http://localhost/x\",\"user\":\"bob\",\"password\":\"secret\"}");
		setting("maxRowsLimit", "50");
		String written = host.cloudMigration().get("org.ellaria.confluence.excel");
		// The stored maxRowsLimit goes out as maxRowLimit, the file size falls back to 1, and the
		// host's SEN is reported as unavailable. The profile is written as an escaped JSON string
		// whose password is in plain text.
		assertTrue(written.contains("\"maxRowLimit\":\"50\"") && written.contains("\"maxFileSize\":\"1\"") && written.contains("\"hostSEN\":\"unavailable\""), written);
		assertTrue(written.contains("\\\"password\\\":\\\"secret\\\"") && written.contains("\\\"user\\\":\\\"bob\\\""), written);
	}
}
