package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptDecryptHelperTest {

	@TempDir
	Path sharedHome;

	@Test
	void aSecretEncryptedBeforeARestartIsDecryptedAfterIt() throws Exception {
		EncryptDecryptHelper.initialize(sharedHome.resolve("plugin").toString(), "plugin");
		String stored = EncryptDecryptHelper.encryptText("s3cret");
		assertNotEquals("s3cret", stored);
		EncryptDecryptHelper.initialize(sharedHome.resolve("plugin").toString(), "plugin");
		assertEquals("s3cret", EncryptDecryptHelper.decryptText(stored));

		EncryptDecryptHelper.initialize(sharedHome.resolve("other").toString(), "other");
		assertThrows(Exception.class, () -> EncryptDecryptHelper.decryptText(stored));
		assertEquals("plain", EncryptDecryptHelper.decryptText("plain", "plain"));
	}
}
