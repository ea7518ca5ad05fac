/*
 * The same encryption as Encryptor: the key argument is the password and the iv argument is the
 * salt.
 */
package util;

/**
 * The same cipher as Encryptor under the names VerificationProgressActivity uses: the nonce is the
 * salt.
 */
public class PayloadCipher extends Encryptor {

    public PayloadCipher(String key, String iv) {
        super(key, iv);
    }

    public static String generateNonce() {
        return generateSalt();
    }
}
