/*
 * A plain holder with no logic: the three strings are returned exactly as set, and the no-argument
 * constructor leaves all of them null.
 */
package com.emc.ecs.vSpherePlugin.localServices.security;

/**
 * The three parts that PasswordBasedEncryptor gives out and takes back, each base64 encoded:
 * the salt, the encrypted password and the master password.
 */
public class EncryptionData {
	private String _salt;
	private String _encryptedPassword;
	private String _masterPassword;

	public EncryptionData() {
	}

	/**
	 * The order is salt, encrypted password, master password. All three are Strings, so swapping
	 * two of them still compiles.
	 */
	public EncryptionData(String salt, String encryptedPassword, String masterPassword) {
		_salt = salt;
		_encryptedPassword = encryptedPassword;
		_masterPassword = masterPassword;
	}

	public String getSalt() {
		return _salt;
	}

	public void setSalt(String salt) {
		_salt = salt;
	}

	public String getEncryptedPassword() {
		return _encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		_encryptedPassword = encryptedPassword;
	}

	public String getMasterPassword() {
		return _masterPassword;
	}

	public void setMasterPassword(String masterPassword) {
		_masterPassword = masterPassword;
	}
}
