// Stand-in for the crypto toolkit's JCE provider: each service that PasswordBasedEncryptor asks for
// hands on to the JDK's own implementation (PBKDF2WithHmacSHA256, AES keys, DRBG, AES/CBC/PKCS5Padding).
package com.rsa.jsafe.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class JsafeJCE extends Provider {

    public JsafeJCE() {
        super("JsafeJCE", 1.0, "Hands on to the JDK's providers");
        put("SecretKeyFactory.PBKDF2WithSHA256", Pbkdf2.class.getName());
        put("SecretKeyFactory.AES", AesKeys.class.getName());
        // The name ECDRBG is served here by the JDK's DRBG, whose default mechanism is Hash_DRBG
        // over SHA-256, so the bytes come from a hash-based generator, not from the elliptic-curve
        // DRBG that the toolkit's own provider registers under this name.
        put("SecureRandom.ECDRBG", Drbg.class.getName());
        put("Cipher.AES/CBC/PKCS5Padding", AesCbc.class.getName());
    }

    /** A key factory that hands on to the JDK's factory of the given name. */
    abstract static class JdkKeyFactory extends SecretKeyFactorySpi {
        private final SecretKeyFactory _jdk;

        JdkKeyFactory(String algorithm) throws GeneralSecurityException {
            _jdk = SecretKeyFactory.getInstance(algorithm);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            return _jdk.generateSecret(keySpec);
        }

        @Override
        @SuppressWarnings("rawtypes")
        protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
            return _jdk.getKeySpec(key, keySpec);
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            return _jdk.translateKey(key);
        }
    }

    public static final class Pbkdf2 extends JdkKeyFactory {
        public Pbkdf2() throws GeneralSecurityException {
            super("PBKDF2WithHmacSHA256");
        }
    }

    /** The JDK has no AES key factory: an AES key spec is the key itself. */
    public static final class AesKeys extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            if (!(keySpec instanceof SecretKeySpec)) {
                throw new InvalidKeySpecException("SecretKeySpec expected");
            }
            return (SecretKeySpec) keySpec;
        }

        @Override
        @SuppressWarnings("rawtypes")
        protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
            return new SecretKeySpec(key.getEncoded(), "AES");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) {
            return new SecretKeySpec(key.getEncoded(), "AES");
        }
    }

    public static final class Drbg extends SecureRandomSpi {
        private final SecureRandom _jdk;

        public Drbg() throws GeneralSecurityException {
            _jdk = SecureRandom.getInstance("DRBG");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            _jdk.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            _jdk.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return _jdk.generateSeed(numBytes);
        }
    }

    public static final class AesCbc extends CipherSpi {
        private final Cipher _jdk;

        public AesCbc() throws GeneralSecurityException {
            _jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }

        @Override
        protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }

        @Override
        protected int engineGetBlockSize() {
            return _jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return _jdk.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return _jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return _jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            _jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            _jdk.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            _jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return _jdk.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return _jdk.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return input == null ? _jdk.doFinal() : _jdk.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            if (input == null) {
                return _jdk.doFinal(output, outputOffset);
            }
            return _jdk.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
