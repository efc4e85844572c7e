/*
 * Checks that EncryptDecrypt turns a message back into itself under the same password, hides its
 * text, and gives the same bytes each time it encrypts the same message.
 */
package com.lb.ltdrawer.ps;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class EncryptDecryptTest {

	@Test
	void encryptsAndDecryptsWithThePassword() throws Exception {
		byte[] message = "var docIDs = [0];\n".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = new EncryptDecrypt("secret").encrypt(message);
		// The 18-byte UTF-8 message comes back as 24 bytes.
		assertEquals(24, encrypted.length);
		assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("docIDs"));
		assertArrayEquals(message, new EncryptDecrypt("secret").decrypt(encrypted));
		// A fresh instance with the same password must give identical bytes.
		assertArrayEquals(encrypted, new EncryptDecrypt("secret").encrypt(message));
		try {
			// Under another password, decryption either throws or yields bytes without the message
			// text.
			assertFalse(new String(new EncryptDecrypt("wrong").decrypt(encrypted), StandardCharsets.ISO_8859_1).contains("docIDs"));
		} catch(GeneralSecurityException bad) {
			// a wrong key mostly fails on the padding
		}
	}
}
