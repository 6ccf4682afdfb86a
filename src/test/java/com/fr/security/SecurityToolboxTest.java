/*
 * Checks the text forms of RSA keys, an RSA encryption round trip, an AES round trip and the hex
 * digests of SecurityToolbox.
 */
package com.fr.security;

import org.junit.Test;

import java.security.KeyPair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class SecurityToolboxTest {

    @Test
    public void encryptDecryptAndDigestRoundTrip() throws Exception {
        KeyPair keyPair = SecurityToolbox.getKeyPair();
        // keys survive their Base64 text form
        String publicKey = SecurityToolbox.getPublicKey(keyPair);
        String privateKey = SecurityToolbox.getPrivateKey(keyPair);

        // Mixed Chinese and ASCII text also tests that multi-byte characters survive encryption.
        StringBuilder text = new StringBuilder("密码 password ");
        while (text.length() < 600) {
            // longer than one 245-byte RSA fragment
            text.append(text.length());
        }
        String secret = SecurityToolbox.encrypt(text.toString(), SecurityToolbox.string2PublicKey(publicKey));
        // The cipher text must differ from the plain text and decrypt back through keys rebuilt
        // from their strings.
        assertNotEquals(text.toString(), secret);
        assertEquals(text.toString(), SecurityToolbox.decrypt(secret, SecurityToolbox.string2PrivateKey(privateKey)));

        // a key from another pair cannot decrypt it
        assertNull(SecurityToolbox.decrypt(secret, SecurityToolbox.getKeyPair().getPrivate()));

        // AES with a string key must decrypt back with the same key.
        String aes = SecurityToolbox.aesEncrypt("redis-pass", "key");
        assertEquals("redis-pass", SecurityToolbox.aesDecrypt(aes, "key"));

        // Digests are compared as 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SecurityToolbox.sha256("abc"));
        // RFC 4231 test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                SecurityToolbox.sha256Hmac("what do ya want for nothing?", "Jefe"));
    }
}
