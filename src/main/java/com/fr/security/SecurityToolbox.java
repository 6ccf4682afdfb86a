/*
 * Provides static helpers for RSA and AES encryption, SHA-256 hashing, HMAC-SHA256 and Base64/hex
 * conversion, with keys either passed in or read from SecurityConfig. String RSA calls encode text
 * as UTF-8, encrypt it in 245-byte fragments through dealEncryptFragment and Base64 the joined
 * blocks; decryption reverses this in 256-byte blocks through dealDecryptFragment. Key strings are
 * Base64 DER, so getKeyPair with getPublicKey/getPrivateKey produces values that
 * string2PublicKey/string2PrivateKey read back. Many methods log failures and return null or an
 * empty string instead of throwing, so callers must check results.
 */
package com.fr.security;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurityToolbox {
    /**
     * Largest plain-text chunk per RSA call: with a 2048-bit key such as getKeyPair makes, a block
     * is 256 bytes and PKCS#1 v1.5 padding takes 11 of them, leaving 245.
     */
    private static final int FRAGMENT_LENGTH = 245;
    /**
     * Size of one RSA cipher block for a 2048-bit key; for example 768 bytes of cipher text are
     * read as three blocks.
     */
    private static final int FRAGMENT_LENGTH_DECRYPT = 256;

    /**
     * AES key size in bytes, i.e. AES-128; getAesKey builds a key of exactly this many bytes.
     */
    private static final int AES_KEY_LENGTH = 16;

    /**
     * Builds an HmacSHA256 key from the UTF-8 bytes of the configured token key; the encoding
     * exception is rethrown unchecked because Java guarantees UTF-8 support.
     */
    public static SecretKey getPrivateSHA256TokenKey() {
        try {
            return new SecretKeySpec(SecurityConfig.getInstance().getPrivateSHA256TokenKey().getBytes("UTF-8"), "HmacSHA256");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The configured public key is parsed on every call; if parsing fails the key is null and the
     * byte-level encrypt logs and returns null.
     */
    public static String encrypt(String content) {
        return encrypt(content, string2PublicKey(SecurityConfig.getInstance().getPublicKey()));
    }

    /**
     * Same as encrypt(String) but with a fixed key embedded here instead of the configured one.
     */
    public static String defaultEncrypt(String content) {
        return encrypt(content, string2PublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj0yc/l+39O1XukrG1cA4rmJEDlmfdUZHVWFrFkYA3XvZI9FQIYjx/irVurCtXsgn88xWlvEMAlKQVdU5EDvv5qS+9X83LV6tyShFQ4hVa+s1n+eHhWj3PTTTsELN7SEmaCdzFNAcfXYE+c51mvWSioOktORZ4l9Sh3sQ+b/Gir70hJk+ARI2pE2xmEZQCC1vks8rSaay/LuGE+PBkuK42qbcfWkBhvXb8GqnW2+3A61hFa8VSdZmEq5qqDvCUSBxjVhATgAO57qQof3v13lyn8zk+Fg/KYeT1iuxgpVqYjLARyr2f1hZBiiZT5yNtwVVk3+4uP2AyIh+oNAOujNSawIDAQAB"));
    }

    /**
     * Empty text is returned as is; otherwise 500 UTF-8 bytes, for example, are split into
     * fragments of 245, 245 and 10 bytes and become three 256-byte blocks, 768 bytes before
     * Base64.
     */
    public static String encrypt(String content, Key key) {

        if(StringUtils.isEmpty(content)){
            return content;
        }

        try {
            return byte2Base64(encrypt(content.getBytes("UTF-8"), key));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts Base64 RSA cipher text with the configured private key, parsed on every call.
     */
    public static String decrypt(String content) {
        return decrypt(content, string2PrivateKey(SecurityConfig.getInstance().getPrivateKey()));
    }

    /**
     * Same as decrypt(String) but with a fixed private key string instead of the configured one.
     */
    public static String defaultDecrypt(String content) {
        return decrypt(content, string2PrivateKey("YOUR_DEFAULT_RSA_PRIVATE_KEY"));
    }

    /**
     * Base64-decodes, decrypts block by block and reads the result as UTF-8; any decode or decrypt
     * failure is logged and turns into a null return, and empty input comes back unchanged.
     */
    public static String decrypt(String content, Key key) {

        if(StringUtils.isEmpty(content)){
            return content;
        }

        byte[] decryptByte = null;
        try {
            decryptByte = decrypt(base642Byte(content), key);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        if (decryptByte == null) {
            return null;
        }
        try {
            return new String(decryptByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Byte form of encrypt using the configured key; empty input is returned as is and failures
     * yield null.
     */
    public static byte[] encrypt(byte[] source) {
        if(ArrayUtils.isEmpty(source)){
            return source;
        }

        try {
            return encrypt(source, string2PublicKey(SecurityConfig.getInstance().getPublicKey()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            FineLoggerFactory.getLogger().error("Encrypt failed:" + e.getMessage());
            return null;
        }
    }

    public static byte[] encrypt(byte[] source, Key publicKey) {

        if(ArrayUtils.isEmpty(source)){
            return source;
        }

        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return dealEncryptFragment(source, cipher);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            FineLoggerFactory.getLogger().error("Encrypt failed:" + e.getMessage());
            return null;
        }
    }

    // RSA can only process a limited block size, so the plain text is encrypted in fragments
    private static byte[] dealEncryptFragment(byte[] source, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {
        // Each doFinal call returns one full block, so the output grows by 256 bytes per fragment
        // with a 2048-bit key; for 500 input bytes i takes 0, 245 and 490.
        byte[] encryptBytes = new byte[0];
        for (int i = 0; i < source.length; i+=FRAGMENT_LENGTH) {
            byte[] doFinal = cipher.doFinal(ArrayUtils.subarray(source, i, i + FRAGMENT_LENGTH));
            encryptBytes = ArrayUtils.addAll(encryptBytes, doFinal);
        }
        return encryptBytes;
    }

    /**
     * Uses the configured private key; unlike decrypt(byte[], Key), empty input is returned as is
     * rather than passed to the cipher.
     */
    public static byte[] decrypt(byte[] encrypt) {

        if(ArrayUtils.isEmpty(encrypt)){
            return encrypt;
        }

        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, string2PrivateKey(SecurityConfig.getInstance().getPrivateKey()));
            return dealDecryptFragment(encrypt, cipher);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            FineLoggerFactory.getLogger().error("Decrypt failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * No empty check here: an empty array skips the loop and yields an empty array, while a null
     * array fails inside the try and yields null.
     */
    public static byte[] decrypt(byte[] encrypt, Key privateKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return dealDecryptFragment(encrypt, cipher);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            FineLoggerFactory.getLogger().error("Decrypt failed:" + e.getMessage());
            return null;
        }
    }

    // cipher text is decrypted in fragments of one RSA block each
    private static byte[] dealDecryptFragment(byte[] encrypt, Cipher cipher) throws IllegalBlockSizeException, BadPaddingException {
        // Each block is decrypted on its own and its plain text appended in order, undoing
        // dealEncryptFragment.
        byte[] decryptBytes = new byte[0];
        for (int i = 0; i < encrypt.length; i+= FRAGMENT_LENGTH_DECRYPT) {
            byte[] doFinal = cipher.doFinal(ArrayUtils.subarray(encrypt, i, i + FRAGMENT_LENGTH_DECRYPT));
            decryptBytes = ArrayUtils.addAll(decryptBytes, doFinal);
        }
        return decryptBytes;
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 text as 64 lowercase hex characters; empty text
     * comes back unchanged.
     */
    public static String sha256(String content) {
        if(StringUtils.isEmpty(content)){
            return content;
        }

        try {
            return byteArrayToHexString(sha256(content.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return content;
        }
    }

    /**
     * Returns the 32-byte digest; empty input, or a failure while hashing, returns the input
     * itself rather than a hash.
     */
    private static byte[] sha256(byte[] content) {
        if(content == null || ArrayUtils.isEmpty(content)){
            return content;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(content);
            return sha256.digest();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            FineLoggerFactory.getLogger().error("SHA256 hash failed:" + e.getMessage());
            return content;
        }
    }

    /**
     * HMAC-SHA256 of the value keyed with the configured SHA-256 key.
     */
    public static String sha256Hmac(String value) {
        return sha256Hmac(value, SecurityConfig.getInstance().getPrivateSHA256Key());
    }

    /**
     * Both strings are taken as UTF-8; the result is 64 lowercase hex characters, or an empty
     * string if anything fails, including a null value or key.
     */
    public static String sha256Hmac(String value, String key) {
        String sha256HMAC = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            mac.init(secretKey);
            sha256HMAC = byteArrayToHexString(mac.doFinal(value.getBytes("UTF-8")));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            FineLoggerFactory.getLogger().error("SHA256Hmac failed:" + e.getMessage());
        }
        return sha256HMAC;
    }

    // bytes to lower case hex
    public static String byteArrayToHexString(byte[] b) {
        // A null array gives an empty string.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; b != null && i < b.length; i++) {
            // Masking with 0xFF makes the byte unsigned, so -1 becomes 255 and prints ff instead
            // of a negative number; a single digit such as a for 10 gets a leading 0 so each byte
            // takes two characters.
            String hex = Integer.toHexString(b[i] & 0XFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }

        return sb.toString().toLowerCase();
    }

    /**
     * Generates a fresh 2048-bit RSA pair, the size the 245 and 256 fragment lengths match.
     */
    public static KeyPair getKeyPair() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }

    /**
     * Base64 of the key's standard encoding (X.509 for public, PKCS#8 for private), the forms
     * string2PublicKey and string2PrivateKey parse.
     */
    public static String getPublicKey(KeyPair keyPair) {
        return byte2Base64(keyPair.getPublic().getEncoded());
    }

    public static String getPrivateKey(KeyPair keyPair) {
        return byte2Base64(keyPair.getPrivate().getEncoded());
    }

    /**
     * Parses Base64 X.509 key bytes; malformed input is logged and gives null.
     */
    public static PublicKey string2PublicKey(String pubStr) {
        try {
            byte[] keyBytes = base642Byte(pubStr);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Parses Base64 PKCS#8 key bytes; malformed input is logged and gives null.
     */
    public static PrivateKey string2PrivateKey(String priStr) {
        try {
            byte[] keyBytes = base642Byte(priStr);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            return null;
        }
    }

    public static String byte2Base64(byte[] bytes) {
        return new BASE64Encoder().encode(bytes);
    }

    public static byte[] base642Byte(String base64Key) throws IOException {
        return new BASE64Decoder().decodeBuffer(base64Key);
    }

    /**
     * Encrypts UTF-8 text with AES under the key from getAesKey and Base64-encodes it; any
     * failure, including a null value, is logged and returns null.
     */
    public static String aesEncrypt(String value, String aesKey) {

        Key key = getAesKey(aesKey);
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return byte2Base64(cipher.doFinal(value.getBytes("UTF-8")));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reverses aesEncrypt given the same key string; a wrong key or bad Base64 logs the error and
     * returns null.
     */
    public static String aesDecrypt(String value, String aesKey) {
        try {
            Key key = getAesKey(aesKey);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(base642Byte(value)), "UTF-8");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return null;
    }

    // the key bytes are truncated or zero padded to the AES key length
    private static Key getAesKey(String aesKey) {
        // For example a 5-byte key fills bytes 0 to 4 and leaves 11 zero bytes, while a 20-byte
        // key keeps only its first 16, so keys that differ only after byte 16 give the same AES
        // key.
        try {
            byte[] aesKeyBytes = aesKey.getBytes("UTF-8");
            byte[] keyBytes = new byte[AES_KEY_LENGTH];
            for (int i = 0; i < aesKeyBytes.length && i < keyBytes.length; i++) {
                keyBytes[i] = aesKeyBytes[i];
            }
            return new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return null;
    }
}
