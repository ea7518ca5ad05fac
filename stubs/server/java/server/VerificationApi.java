package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The verification area: POST otp texts a fresh code to a number for a device, POST signup checks
 * the code (inside "emn") and signs the number's user in on that device.
 */
class VerificationApi {

    /** OTP requests a number may make in WINDOW_MILLIS before it gets 429. */
    static final int MAX_OTP_REQUESTS = 3;
    static final long WINDOW_MILLIS = 10 * 60 * 1000;

    static void register(StubServer server) {
        // By device ind: {number, code} of the latest code sent for it.
        Map<String, String[]> sent = new ConcurrentHashMap<>();
        Map<String, List<Long>> requests = new ConcurrentHashMap<>();
        SecureRandom random = new SecureRandom();

        server.route("POST", "otp", call -> {
            SessionApi.Device device = device(call);
            String phone = call.require("mn");
            if (!phone.matches("\\d{10}")) {
                throw new StubServer.Status(400, "Invalid mobile number");
            }
            if (call.param("rc") != null && referrer(server, call.param("rc")) == null) {
                throw new StubServer.Status(403, "Invalid referral code");
            }
            long now = System.currentTimeMillis();
            List<Long> times = requests.computeIfAbsent(phone, p -> new CopyOnWriteArrayList<>());
            times.removeIf(time -> time < now - WINDOW_MILLIS);
            if (times.size() >= MAX_OTP_REQUESTS) {
                throw new StubServer.Status(429, "Too many attempts");
            }
            JsonObject reply = new JsonObject();
            StubServer.User owner = server.userByPhone(phone);
            // A number on another device needs orr=1; the move itself happens at sign-up.
            if (owner != null && owner.device != null && !owner.device.equals(device.id) && !"1".equals(call.param("orr"))) {
                reply.addProperty("msg", "This number is linked to another device");
                reply.addProperty("em", phone);
                return reply;
            }
            times.add(now);
            String code = String.format("%06d", random.nextInt(1000000));
            sent.put(device.ind, new String[]{phone, code});
            server.sendSms(phone, "Your CashBoss verification code is " + code);
            reply.addProperty("msg", "OTP sent");
            return reply;
        });

        server.route("POST", "signup", call -> {
            SessionApi.Device device = device(call);
            String[] otp = sent.get(device.ind);
            if (otp == null || !otp[0].equals(decrypt(call.require("emn"), otp[1]))) {
                throw new StubServer.Status(400, "The verification code is wrong");
            }
            sent.remove(device.ind);
            StubServer.User user = server.userByPhone(otp[0]);
            if (user == null) {
                user = new StubServer.User();
                user.id = String.valueOf(1001 + server.users.size());
                while (server.users.containsKey(user.id)) {
                    user.id = String.valueOf(Integer.parseInt(user.id) + 1);
                }
                user.phone = otp[0];
                StubServer.User referrer = call.param("rc") == null ? null : referrer(server, call.param("rc"));
                if (referrer != null) {
                    user.data.addProperty("referredBy", referrer.id);
                }
                server.users.put(user.id, user);
            }
            user.token = "token-" + Long.toHexString(random.nextLong());
            user.device = device.id;
            JsonObject data = new JsonObject();
            data.addProperty("uid", user.id);
            data.addProperty("at", user.token);
            JsonObject reply = new JsonObject();
            reply.addProperty("msg", "ok");
            reply.add("data", data);
            return reply;
        });
    }

    private static SessionApi.Device device(StubServer.Call call) {
        SessionApi.Device device = SessionApi.devices.get(call.require("ind"));
        if (device == null) {
            throw new StubServer.Status(400, "Unknown device");
        }
        return device;
    }

    /** The user whose referral code this is: data "rc" if set, else "CB" + id. */
    static StubServer.User referrer(StubServer server, String code) {
        for (StubServer.User user : server.users.values()) {
            String own = user.data.has("rc") ? user.data.get("rc").getAsString() : "CB" + user.id;
            if (own.equalsIgnoreCase(code)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The number inside emn: Base64 of a 16-byte salt (also the IV) and AES/CBC/PKCS5Padding
     * ciphertext under a PBKDF2WithHmacSHA1 key (1000 rounds, 128 bits) from the code repeated four
     * times (util.Encryptor). Null when the code does not open it.
     */
    static String decrypt(String emn, String code) {
        try {
            byte[] payload = Base64.getMimeDecoder().decode(emn);
            byte[] salt = Arrays.copyOf(payload, 16);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec((code + code + code + code).toCharArray(), salt, 1000, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
            return new String(cipher.doFinal(payload, 16, payload.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
