/*
 * Copies seeded profiles into matching users at register time and serves them together with the
 * phone. An update accepts only the caller's own uid in the path, an ISO date before today, gn 0
 * or 1 and an oc from the seeded list, and then replaces the whole profile. The referral code is
 * "CB" plus the user id, and feedback tp must lie in 1 to feedbackTypes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Profile (read and update), the user's referral details, and support feedback. A user's profile
 * and feedback live in User.data ("profile", "feedback").
 */
class ProfileApi {

    static void register(StubServer server) {
        JsonObject seed = StubServer.seed("profile");
        JsonObject profiles = seed.getAsJsonObject("profiles");
        JsonArray occupations = seed.getAsJsonArray("occupations");
        JsonObject referral = seed.getAsJsonObject("referral");
        int feedbackTypes = seed.get("feedbackTypes").getAsInt();
        for (StubServer.User user : server.users.values()) {
            if (profiles.has(user.id)) {
                user.data.add("profile", profiles.getAsJsonObject(user.id).deepCopy());
            }
        }

        server.route("GET", "profile", call -> {
            StubServer.User user = call.user();
            JsonObject data = user.data.has("profile")
                    ? user.data.getAsJsonObject("profile").deepCopy() : new JsonObject();
            data.addProperty("pn", user.phone);
            return reply("data", data);
        });

        // The app updates the profile by UserProfileRequest, a DELETE: profile/<uid>, body at, uid,
        // dob, oc, gn.
        server.route("DELETE", "profile", call -> {
            StubServer.User user = call.user();
            if (call.segments.isEmpty() || !call.segments.get(0).equals(user.id)) {
                throw new StubServer.Status(403, "Not your profile");
            }
            String dob = call.require("dob");
            try {
                if (!LocalDate.parse(dob).isBefore(LocalDate.now())) {
                    throw new StubServer.Status(400, "Date of Birth should precede the current date");
                }
            } catch (DateTimeParseException e) {
                throw new StubServer.Status(400, "Invalid dob");
            }
            String gender = call.require("gn");
            if (!gender.equals("1") && !gender.equals("0")) {
                throw new StubServer.Status(400, "Invalid gn");
            }
            String occupation = call.require("oc");
            if (!occupations.contains(new JsonPrimitive(occupation))) {
                throw new StubServer.Status(400, "Invalid oc");
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("dob", dob);
            profile.addProperty("gn", gender);
            profile.addProperty("oc", occupation);
            user.data.add("profile", profile);
            JsonObject reply = new JsonObject();
            reply.addProperty("msg", "Profile updated");
            return reply;
        });

        server.route("GET", "referral", call -> {
            StubServer.User user = call.user();
            String code = "CB" + user.id;
            JsonObject data = new JsonObject();
            data.addProperty("rc", code);
            data.addProperty("ru", referral.get("link").getAsString() + code);
            data.addProperty("rt", referral.get("shareText").getAsString());
            data.add("rp", referral.get("points"));
            data.addProperty("amt", referral.get("amount").getAsInt());
            return reply("data", data);
        });

        server.route("POST", "feedback", call -> {
            StubServer.User user = call.user();
            int type = call.intParam("tp");
            if (type < 1 || type > feedbackTypes) {
                throw new StubServer.Status(400, "Invalid tp");
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("ei", call.require("ei"));
            feedback.addProperty("msg", call.require("msg"));
            feedback.addProperty("tp", type);
            if (!user.data.has("feedback")) {
                user.data.add("feedback", new JsonArray());
            }
            user.data.getAsJsonArray("feedback").add(feedback);
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 1);
            reply.addProperty("msg", "Feedback received");
            return reply;
        });
    }

    private static JsonObject reply(String key, JsonObject value) {
        JsonObject reply = new JsonObject();
        reply.add(key, value);
        return reply;
    }
}
