/*
 * Encrypts text with a password-derived AES key and makes the random hex salts that both the key
 * and the IV come from. A caller makes a salt, keeps it to send with the result, and builds an
 * Encryptor from the password and that salt.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts sign-up's "emn": AES/CBC/PKCS5Padding with a 128-bit key derived from the password by
 * PBKDF2WithHmacSHA1 (1000 rounds) over the salt, whose 16 bytes are also the IV. The payload
 * sent is the salt followed by the ciphertext, so the server can derive the same key.
 */
public class Encryptor {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String password;
    private final String salt;

    public Encryptor(String password, String salt) {
        this.password = password;
        this.salt = salt;
    }

    /** 16 hex characters, so its bytes are one AES block. */
    public static String generateSalt() {
        // 8 random bytes become 16 hex characters, whose UTF-8 form is 16 bytes, the IV length CBC
        // needs.
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Null when the platform lacks the cipher. */
    public byte[] encrypt(String text) {
        try {
            // The salt string's own characters are used as bytes, not the bytes its hex digits
            // stand for.
            byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), saltBytes, 1000, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A salt whose UTF-8 form is not 16 bytes makes init throw, so encrypt returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(saltBytes));
            // Only the ciphertext is returned; PKCS5 padding makes it a whole number of 16-byte
            // blocks, so 10 bytes of text give 16 and 16 give 32.
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
