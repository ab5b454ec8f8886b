/*
 * Encrypts strings with AES in CBC mode under a key derived by PBKDF2 from a fresh random salt and
 * a random master password, and reverses this from those three Base64 values. One lazily built
 * instance sets up the JsafeJCE provider and the two static key factories that createKey relies
 * on. Encrypt and decrypt both derive their key through createKey, so decrypt needs the exact salt
 * and master password that encrypt returned. Failures are logged and come back as a null result
 * rather than an exception.
 */
package com.emc.ecs.vSpherePlugin.localServices.security;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.tools.base64.Base64Exception;
import com.rsa.tools.base64.Base64Simple;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to encrypt passwords. The encryption is based around a randomly generated salt.
 * A randomly generated master password is provided as output as well.
 *
 */
public class PasswordBasedEncryptor {
	private static final Object _lock = new Object();
	/**
	 * Volatile so a thread reading this outside the lock sees a fully constructed instance.
	 */
	private static volatile PasswordBasedEncryptor _instance;

	private static Provider _jce;
	private static SecretKeyFactory _pbeSecretKeyFactory;
	private static SecretKeyFactory _aesSecretKeyFactory;
	/**
	 * Encrypt and decrypt both use this same IV, so changing it makes previously stored ciphertext
	 * undecryptable.
	 */
	private static final byte[] IV = {(byte) 0xDE, 0x33, 0x10, 0x12, (byte) 0xDE, 0x33, 0x10, 0x12,
			(byte) 0xDE, 0x33, 0x10, 0x12, (byte) 0xDE, 0x33, 0x10, 0x12};

	private static final EcsLogger _logger = ECSLogFactory.getLogger(PasswordBasedEncryptor.class);

	public static PasswordBasedEncryptor getInstance() {
		if (_instance == null) {
			synchronized (_lock) {
				// Checked again inside the lock so two threads that both passed the first check
				// still build only one instance.
				if (_instance == null) {
					_instance = new PasswordBasedEncryptor();
				}
			}
		}
		return _instance;
	}

	private PasswordBasedEncryptor() {
		_jce = new JsafeJCE();

		try {
			// If a lookup fails the error is only printed and the factory stays null, so later
			// createKey calls throw and encrypt or decrypt return null.
			_pbeSecretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithSHA256", _jce);
			_aesSecretKeyFactory = SecretKeyFactory.getInstance("AES", _jce);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to encrypt the provided text. Creates a secret key based off of
	 * a randomly-generated master password and salt, which are returned with the ciphertext.
	 */
	public EncryptionData encrypt(String textToEncrypt) {
		// Null input is treated as empty text, which still yields one 16-byte block of padding as
		// ciphertext.
		if (textToEncrypt == null) {
			textToEncrypt = "";
		}
		EncryptionData retVal = null;

		SecretKey aesEncryptionKey = null;
		Cipher encryptor = null;
		try {
			// Get the text we want to encrypt
			byte[] plainText = textToEncrypt.getBytes();

			// Make our salt
			byte[] salt = new byte[8];
			// Salt and master password are drawn fresh on every call, so encrypting the same text
			// twice gives different output.
			SecureRandom secureRandom = SecureRandom.getInstance("ECDRBG", _jce);
			secureRandom.nextBytes(salt);

			// Create our master password
			byte[] passwordBytes = new byte[8];
			secureRandom.nextBytes(passwordBytes);

			// Generate the SecretKey from the salt and master password
			aesEncryptionKey = createKey(salt, passwordBytes);

			encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding", _jce);
			IvParameterSpec ivParamSpec = new IvParameterSpec(IV);
			encryptor.init(Cipher.ENCRYPT_MODE, aesEncryptionKey, ivParamSpec);

			// Perform the cipher operation to encrypt the plain text
			int cipherTextLen = encryptor.getOutputSize(plainText.length);
			byte ciphertext[] = new byte[cipherTextLen];

			int outputLenUpdate = encryptor.update(plainText, 0, plainText.length, ciphertext, 0);
			int outputLenFinal = encryptor.doFinal(ciphertext, outputLenUpdate);
			int outputLenTotal = outputLenUpdate + outputLenFinal;

			// The buffer is sized from getOutputSize, which may exceed what is written. For 5
			// bytes of text, update writes 0 bytes, doFinal writes one padded 16-byte block, the
			// total is 16 and no copy is needed.
			if (outputLenTotal != ciphertext.length) {
				// Copy cipherText to a buffer without any extra bytes that did not get filled in
				byte[] cipherTextCorrectLen = new byte[outputLenTotal];
				System.arraycopy(ciphertext, 0, cipherTextCorrectLen, 0,
						outputLenTotal);

				// Clear out old ciphertext variable
				SensitiveData.clear(ciphertext);
				ciphertext = cipherTextCorrectLen;
			}

			// Clear out the cipher now that the operation is done
			SensitiveData.clear(encryptor);

			// Encode the ciphertext, salt, and master password for output
			String base64EncryptedText = Base64Simple.encode(ciphertext);
			String base64Salt = Base64Simple.encode(salt);
			String base64MasterPass = Base64Simple.encode(passwordBytes);

			// The order here is salt, ciphertext, then master password, and decrypt reads each
			// back through its getter.
			retVal = new EncryptionData(base64Salt, base64EncryptedText, base64MasterPass);
		} catch (Base64Exception e) {
			_logger.error("Failed to decode base64 text");
		} catch (Exception e) {
			_logger.error("Was unable to encrypt");
			e.printStackTrace();
		} finally {
			// Clear out the Key/cipher now that the operation is done
			SensitiveData.clear(aesEncryptionKey);
			SensitiveData.clear(encryptor);
		}

		// Null whenever any step above threw.
		return retVal;
	}

	/**
	 * Method to decrypt a provided string
	 */
	public String decrypt(EncryptionData encryptionData) {
		String retVal = null;
		SecretKey aesEncryptionKey = null;

		try {
			Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding", _jce);
			IvParameterSpec ivParamSpec = new IvParameterSpec(IV);
			// The key is rebuilt from the stored salt and master password, so both must be the
			// values encrypt produced for this ciphertext.
			byte[] salt = Base64Simple.decode(encryptionData.getSalt());
			byte[] masterPass = Base64Simple.decode(encryptionData.getMasterPassword());
			aesEncryptionKey = createKey(salt, masterPass);

			decryptor.init(Cipher.DECRYPT_MODE, aesEncryptionKey, ivParamSpec);

			byte cipherBytes[] = Base64Simple.decode(encryptionData.getEncryptedPassword());
			int recoveredTextLen = decryptor.getOutputSize(cipherBytes.length);
			byte recoveredPlaintext[] = new byte[recoveredTextLen];

			int outputLenUpdate = decryptor.update(cipherBytes, 0, cipherBytes.length, recoveredPlaintext, 0);
			int outputLenFinal = decryptor.doFinal(recoveredPlaintext, outputLenUpdate);
			int outputLenTotal = outputLenUpdate + outputLenFinal;

			// With PKCS5 padding the recovered text is always shorter than the ciphertext, so a
			// successful decryption takes this branch. For example, a 16-byte ciphertext of 5-byte
			// text gives a total of 5.
			if (outputLenTotal != cipherBytes.length) {
				// Copy recoveredPlaintext to a buffer without any extra bytes that did not get filled in
				byte[] recoveredTextCorrectLen = new byte[outputLenTotal];
				System.arraycopy(recoveredPlaintext, 0, recoveredTextCorrectLen, 0,
						outputLenTotal);

				// Clear out old recoveredPlaintext variable
				SensitiveData.clear(recoveredPlaintext);
				recoveredPlaintext = recoveredTextCorrectLen;
				retVal = new String(recoveredPlaintext);
			}
		} catch (Exception e) {
			// A wrong key, bad padding or a Base64 decode error ends here and the method returns
			// null.
			_logger.error("Decryption error", e);
		}
		return retVal;
	}

	/*
	 * Creates the secret key based off of the salt and master password.
	 */
	public SecretKey createKey(byte[] salt, byte[] masterPassword) throws Exception {
		SecretKey retVal = null;

		try {
			// Both encrypt and decrypt derive keys with these values, so changing either breaks
			// decryption of data already stored. A 128-bit size gives a 16-byte AES key.
			int iterations = 1000;
			int keySize = 128;

			// Generate a SecretKey from the salt and master password
			char[] masterPass = new String(masterPassword).toCharArray();
			KeySpec ks = new PBEKeySpec(masterPass, salt, iterations, keySize);
			SecretKey pbeKey = _pbeSecretKeyFactory.generateSecret(ks);
			byte[] keyData = pbeKey.getEncoded();

			// Generate the AES SecretKey
			KeySpec aesKs = new SecretKeySpec(keyData, "AES");
			retVal = _aesSecretKeyFactory.generateSecret(aesKs);
		} catch (Exception e) {
			_logger.error("Could not encrypt plain text");
			// Rethrown so the caller's own catch logs it and returns null.
			throw e;
		}

		return retVal;
	}
}
