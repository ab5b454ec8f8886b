/*
 * Checks PasswordBasedEncryptor round trips. encrypt returns an EncryptionData whose salt,
 * ciphertext and master password decrypt back to the plaintext, and decrypt gives no plaintext
 * when one part is swapped or malformed.
 */
package com.emc.ecs.vSpherePlugin.localServices.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PasswordBasedEncryptorTest {
	private final PasswordBasedEncryptor encryptor = PasswordBasedEncryptor.getInstance();

	@Test
	public void encryptedTextDecryptsBackAndIsNotStoredPlain() {
		EncryptionData data = encryptor.encrypt("Secret#Pass1");
		assertFalse(data.getEncryptedPassword().contains("Secret"));
		assertEquals("Secret#Pass1", encryptor.decrypt(data));
		// a fresh salt and master password every time
		assertNotEquals(data.getEncryptedPassword(), encryptor.encrypt("Secret#Pass1").getEncryptedPassword());
	}

	@Test
	public void wrongMasterPasswordOrBadBase64DoesNotDecrypt() {
		EncryptionData data = encryptor.encrypt("Secret#Pass1");
		EncryptionData other = encryptor.encrypt("x");
		// Pairs this ciphertext and salt with another encryption's master password. The result may
		// be null or other text, so only inequality is asserted.
		assertNotEquals("Secret#Pass1", encryptor.decrypt(new EncryptionData(data.getSalt(), data.getEncryptedPassword(), other.getMasterPassword())));
		// The salt "%%%" is not valid Base64, since % is outside its alphabet, and decrypt answers
		// that with null rather than throwing.
		assertNull(encryptor.decrypt(new EncryptionData("%%%", data.getEncryptedPassword(), data.getMasterPassword())));
	}
}
