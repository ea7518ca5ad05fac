/*
 * Encrypts request bodies for the survey server with AES-GCM and returns the result as Base64
 * text.
 */
package com.jaldevel.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RequestSender {

    /**
     * AES-GCM under the SHA-256 of the SDK's key: Base64 of a fresh 12-byte IV followed by the
     * sealed text. The tag names the caller in the log; "" is returned if encryption fails.
     */
    static String encrypt(String json, String key, String tag) {
        try {
            byte[] iv = new byte[12];
            // A new IV on every call keeps repeated bodies under the same key from sharing a
            // nonce.
            new SecureRandom().nextBytes(iv);
            // SHA-256 gives 32 bytes, so the cipher runs as AES-256 whatever the length of the key
            // string.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            // doFinal appends the 128-bit tag. A 20-byte JSON body seals to 36 bytes, so the
            // output is 48 bytes, or 64 Base64 characters.
            byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            SdkUtils.logException("RequestSender : " + tag, e);
            return "";
        }
    }
}
