package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The survey provider the SDK talks to (survey-key, survey-user, survey-details: requests sealed
 * under a key it served) and the app server's "jaldevel", which credits a completed survey.
 */
class SurveyApi {
    /** Seconds a served key stays valid on the device. */
    static final int KEY_LIFETIME = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    static void register(StubServer server) {
        JsonArray surveys = StubServer.seed("survey").getAsJsonArray("surveys");
        List<String> keys = new CopyOnWriteArrayList<>();
        // user details by device id; surveys handed out by response code; "device/survey" taken
        Map<String, JsonObject> devices = new ConcurrentHashMap<>();
        Map<String, JsonObject> issued = new ConcurrentHashMap<>();
        Set<String> taken = ConcurrentHashMap.newKeySet();

        StubServer.Route key = call -> {
            JsonObject reply = new JsonObject();
            reply.add("enkey", newKey(keys));
            return reply;
        };
        server.route("GET", "survey-key", key);
        server.route("POST", "survey-key", key);

        server.route("POST", "survey-user", call -> {
            JsonObject details = decode(keys, call.require("q"));
            devices.put(text(details, "device_id"), details);
            JsonObject reply = new JsonObject();
            reply.addProperty("responseId", "0");
            return reply;
        });

        server.route("POST", "survey-details", call -> {
            String device = text(decode(keys, call.require("q")), "device_id");
            JsonObject extra = new JsonObject();
            extra.addProperty("extraCallFlagToMeasureFetchResponseTime", "1");
            JsonObject reply = new JsonObject();
            reply.add("serverExtraParam", extra);
            for (JsonElement element : surveys) {
                JsonObject survey = element.getAsJsonObject().deepCopy();
                if (taken.contains(device + "/" + survey.get("id").getAsString())) {
                    continue;
                }
                String code = UUID.randomUUID().toString();
                survey.addProperty("response_code", code);
                JsonObject record = new JsonObject();
                record.addProperty("taken", device + "/" + survey.get("id").getAsString());
                record.add("reward", survey.get("reward"));
                issued.put(code, record);
                JsonArray details = new JsonArray();
                details.add(survey);
                reply.add("surveyDetails", details);
                return page(reply, survey);
            }
            // 104: no survey left for this device
            return "<html><body><script>Android.surveyFetchFailed(\"104\", JSON.stringify(" + reply + "));</script></body></html>";
        });

        server.route("POST", "jaldevel", call -> {
            StubServer.User user = call.user();
            String code = call.require("response_code");
            JsonObject record = issued.get(code);
            if (record == null) {
                throw new StubServer.Status(404, "Unknown survey response");
            }
            if (!taken.add(record.get("taken").getAsString())) {
                throw new StubServer.Status(409, "This survey was already reported");
            }
            boolean completed = "1".equals(call.param("status"));
            int reward = completed ? record.get("reward").getAsInt() : 0;
            user.balance += reward;
            JsonObject data = new JsonObject();
            data.addProperty("user_id", user.id);
            data.addProperty("response_code", code);
            data.addProperty("actual_reward", reward);
            data.addProperty("cd_reward", reward);
            data.addProperty("reward_currency", "INR");
            data.addProperty("survey_status_code", completed ? 1 : 2);
            data.addProperty("survey_status_message", completed ? "Survey completed" : "Survey not completed");
            data.addProperty("disqualification_token_amount", "0");
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            return reply;
        });
    }

    /**
     * A fresh 16-character key of eight 2-character parts k0..k7 (k2, k3 and k5 numbers), sent as
     * the SDK rebuilds it: key = e6 e1 (e2+1) (e4-1) e3 (e7+1) e0 e5, lifetime = e8 e9 e10.
     */
    private static JsonArray newKey(List<String> keys) {
        String[] k = new String[8];
        for (int i = 0; i < 8; i++) {
            k[i] = i == 2 || i == 3 || i == 5 ? String.valueOf(11 + RANDOM.nextInt(87))
                    : "" + CHARS.charAt(RANDOM.nextInt(CHARS.length())) + CHARS.charAt(RANDOM.nextInt(CHARS.length()));
        }
        keys.add(String.join("", k));
        String life = String.valueOf(KEY_LIFETIME);
        String[] e = {k[6], k[1], shift(k[2], -1), k[4], shift(k[3], 1), k[7], k[0], shift(k[5], -1),
                life.substring(0, 1), life.substring(1, life.length() - 1), life.substring(life.length() - 1)};
        JsonArray enkey = new JsonArray();
        for (String part : e) {
            enkey.add(part);
        }
        return enkey;
    }

    private static String shift(String number, int by) {
        return String.valueOf(Integer.parseInt(number) + by);
    }

    /** Opens q (Base64 of IV + AES-GCM under SHA-256 of the key) with whichever served key sealed it. */
    private static JsonObject decode(List<String> keys, String q) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(q);
        } catch (IllegalArgumentException e) {
            throw new StubServer.Status(400, "Invalid q");
        }
        for (String key : keys) {
            try {
                byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, data, 0, 12));
                String json = new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
                return JsonParser.parseString(json).getAsJsonObject();
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // sealed under another key
            }
        }
        throw new StubServer.Status(400, "Invalid q");
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The survey's questions, Submit (surveyCompleted) and Close (finishWebView); ready on load. */
    private static String page(JsonObject reply, JsonObject survey) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h2>")
                .append(survey.get("title").getAsString()).append("</h2>");
        for (JsonElement question : survey.getAsJsonArray("questions")) {
            html.append("<p>").append(question.getAsString()).append("</p><input type=\"text\">");
        }
        return html.append("<p><button onclick=\"done()\">Submit</button> ")
                .append("<button onclick=\"Android.finishWebView()\">Close</button></p>\n<script>\nvar survey = ")
                .append(reply).append(";\nfunction done() {\n  Android.surveyCompleted(1, survey.surveyDetails[0].response_code,")
                .append(" JSON.stringify(survey.serverExtraParam), 1, \"\", \"{}\");\n}\n")
                .append("Android.surveyFetchSuccess(JSON.stringify(survey));\n</script></body></html>").toString();
    }
}
