/*
 * Devices sit in a static map cleared on each register. install finds a device by ind, then by di,
 * else makes one with a random ind, and always stores the latest gi. mv is true whenever uid and
 * at name no signed-in user. canUpdate is true only when av is sent and is below
 * latestVersionCode.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session area: POST install (a device checks in and learns whether it must verify a number)
 * and GET settings (the remote settings util.RemoteConfig stores).
 */
public class SessionApi {

    /** A device that has checked in. The app sends its ind back with the OTP and sign-up requests. */
    static class Device {
        String ind;
        /** The app's device id ("di"), else the ind. */
        String id;
        String pushToken;
    }

    /** Devices by ind; VerificationApi finds the requesting device here. */
    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** What GET settings serves (data/session.json); a test may change it, e.g. release a new version. */
    public static JsonObject settings;

    static void register(StubServer server) {
        devices.clear();
        settings = StubServer.seed("session").getAsJsonObject("settings");

        // Known device (by ind, else by di) or a new one. A uid/at pair the server doesn't know (a stale
        // session) is no 401 here: the device must verify (mv) and gets its ind.
        server.route("POST", "install", call -> {
            StubServer.User user;
            try {
                user = call.user();
            } catch (StubServer.Status stale) {
                user = null;
            }
            Device device = call.param("ind") == null ? null : devices.get(call.param("ind"));
            for (Device known : devices.values()) {
                if (device == null && known.id.equals(call.param("di"))) {
                    device = known;
                }
            }
            if (device == null) {
                device = new Device();
                device.ind = "ind-" + UUID.randomUUID().toString().substring(0, 8);
                device.id = call.param("di") != null ? call.param("di") : device.ind;
                devices.put(device.ind, device);
            }
            device.pushToken = call.param("gi");
            JsonObject data = new JsonObject();
            data.addProperty("ind", device.ind);
            data.addProperty("mv", user == null);
            JsonObject reply = new JsonObject();
            reply.addProperty("msg", user == null ? "ok" : "user information updated");
            reply.add("data", data);
            return reply;
        });

        server.route("GET", "settings", call -> {
            int latest = settings.get("latestVersionCode").getAsInt();
            JsonObject data = new JsonObject();
            data.addProperty("canUpdate", call.param("av") != null && call.intParam("av") < latest);
            data.addProperty("lastVersionCode", latest);
            data.add("competition", settings.get("competition"));
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            return reply;
        });
    }
}
