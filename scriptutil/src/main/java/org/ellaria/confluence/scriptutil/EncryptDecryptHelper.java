package org.ellaria.confluence.scriptutil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the secrets of connection profiles (passwords, access tokens) for storage, with AES in
 * GCM mode. The key is created once in the folder given to initialize (the shared home, so every
 * node of a cluster uses the same key) and read from there on each start. An encrypted text is
 * the Base64 form of the random nonce followed by the cipher text.
 */
public class EncryptDecryptHelper {

	private static final Logger log = LoggerFactory.getLogger(EncryptDecryptHelper.class);

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 256;
	private static final int NONCE_BYTES = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();
	/**
	 * volatile so that a key set by initialize is seen by every thread. It is null until then, and
	 * every encryption or decryption throws IllegalStateException.
	 */
	private static volatile SecretKey key;

	/**
	 * Reads the key file folderPath/filePrefix.key, creating it (and the folder) first when it
	 * does not exist.
	 */
	public static synchronized void initialize(String folderPath, String filePrefix) throws Exception {
		Path file = Paths.get(folderPath, filePrefix + ".key");
		// A key is only created when the file is missing. An existing key is never replaced,
		// because texts encrypted with it could no longer be decrypted.
		if (!Files.isRegularFile(file)) {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			generator.init(KEY_BITS, random);
			Files.createDirectories(file.getParent());
			try {
				// CREATE_NEW fails when another node wrote the file first. That node's key is then
				// read below, so every node ends up with the same key.
				Files.write(file, generator.generateKey().getEncoded(), StandardOpenOption.CREATE_NEW);
				log.debug("created encryption key {}", file);
			} catch (FileAlreadyExistsException e) {
				log.debug("encryption key {} was created by another node", file);
			}
		}
		// The key is read back from the file even just after writing it, so the key in use is
		// always the stored one.
		key = new SecretKeySpec(Files.readAllBytes(file), ALGORITHM);
	}

	public static String encryptText(String text) throws Exception {
		if (text == null) {
			return null;
		}
		// A fresh random 12-byte nonce for every text, because GCM must never reuse a nonce with
		// the same key. The same text therefore encrypts differently each time.
		byte[] nonce = new byte[NONCE_BYTES];
		random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// GCM appends a 16-byte tag to the cipher text. "abc" gives 12 + 3 + 16 = 31 bytes, which
		// is 44 Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
	}

	/**
	 * The encrypted text; a text already encrypted with this key as it is; the fallback when it
	 * can't be encrypted.
	 */
	public static String encryptText(String text, String fallback) {
		try {
			// Text that decrypts is taken as already encrypted and kept, so encrypting twice
			// doesn't wrap it twice. A blank text comes back unchanged and null stays null.
			return (decryptText(text, null) != null) ? text : encryptText(text);
		} catch (Exception e) {
			log.error("Error while encrypting", e);
			return fallback;
		}
	}

	/**
	 * Throws when the text was not encrypted with this key; a blank text is itself.
	 */
	public static String decryptText(String text) throws Exception {
		if (StringUtils.isBlank(text)) {
			return text;
		}
		// Text that is not Base64 throws IllegalArgumentException here.
		byte[] data = Base64.getDecoder().decode(text);
		// Data no longer than the nonce holds no cipher text. Text not made with this key fails
		// the tag check in doFinal.
		if (data.length <= NONCE_BYTES) {
			throw new IllegalArgumentException("Not an encrypted text");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
		return new String(cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES), StandardCharsets.UTF_8);
	}

	/**
	 * The decrypted text; the fallback when it can't be decrypted, such as a value stored before
	 * it was encrypted.
	 */
	public static String decryptText(String text, String fallback) {
		try {
			return decryptText(text);
		} catch (Exception e) {
			// Logged at debug level only, since plain stored values are expected to reach here.
			log.debug("Value is not decrypted: {}", e.toString());
			return fallback;
		}
	}

	/**
	 * The decrypted text; null when it can't be decrypted.
	 */
	public static String getDecryptedString(String text, String profileName) {
		try {
			return decryptText(text);
		} catch (Exception e) {
			log.error("Error while decrypting a value of profile {}", profileName, e);
			return null;
		}
	}

	private static SecretKey key() {
		if (key == null) {
			throw new IllegalStateException("The encryption key is not initialized");
		}
		return key;
	}
}
