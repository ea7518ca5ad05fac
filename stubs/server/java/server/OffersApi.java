/*
 * Every route goes through offer(), which gives 404 for an unknown id and 410 for an expired one.
 * progress() creates the user's entry on first touch with status "0", the current time as "since"
 * and the seeded task statuses, and details, task, taskEvent and offerCancel all share that entry.
 * A task moving to status 4 pays its trv once, and a repeated 4 pays nothing. offerCancel sets the
 * offer to 5 and every task below 4 to 5. tmkd is since plus waitHours, formatted in the JVM's
 * default time zone rather than UTC.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Offer details and tasks: offerDetails, task (start an offer; et 1 answers a redirect chain served
 * under track/ that ends in a market:// link), taskEvent (a task's status; 4 completes it and pays its reward),
 * offerCancel, packages (the installed or removed package batch) and offerFeedback. A user's progress is kept in
 * User.data: "offers" (oi -> {os, us: {ti -> status}}), "taskEvents", "installedPackages", "removedPackages",
 * "offerFeedback".
 */
class OffersApi {

    static void register(StubServer server) {
        Map<String, JsonObject> offers = new HashMap<>();
        for (JsonElement offer : StubServer.seed("offers").getAsJsonArray("offers")) {
            offers.put(offer.getAsJsonObject().get("oi").getAsString(), offer.getAsJsonObject());
        }

        server.route("GET", "offerDetails", call -> {
            StubServer.User user = call.user();
            JsonObject offer = offer(offers, call.require("oi"));
            JsonObject progress = progress(user, offer);
            JsonObject details = offer.deepCopy();
            details.remove("expired");
            details.remove("url");
            details.addProperty("os", progress.get("os").getAsString());
            for (JsonElement element : details.getAsJsonArray("t")) {
                JsonObject task = element.getAsJsonObject();
                task.addProperty("us", progress.getAsJsonObject("us").get(task.get("ti").getAsString()).getAsInt());
                if (task.has("waitHours")) {
                    long until = progress.get("since").getAsLong() + task.remove("waitHours").getAsLong() * 3600000L;
                    task.addProperty("tmkd", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(until)));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("data", details);
            return reply;
        });

        server.route("POST", "task", call -> {
            StubServer.User user = call.user();
            JsonObject offer = offer(offers, call.require("oi"));
            JsonObject progress = progress(user, offer);
            progress.addProperty("os", "1");
            progress.addProperty("clicks", progress.has("clicks") ? progress.get("clicks").getAsInt() + 1 : 1);
            int eventType = offer.get("et").getAsInt();
            JsonObject data = new JsonObject();
            data.addProperty("et", eventType);
            data.addProperty("url", eventType == 1 ? server.apiUrl() + "track/" + offer.get("oi").getAsString() + "/"
                    + user.id : offer.get("url").getAsString());
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            return reply;
        });

        // The tracking link: track/<oi>/<uid> redirects to track/<oi>/<uid>/1, which redirects to the store.
        server.route("GET", "track", call -> {
            JsonObject offer = offer(offers, call.segments.get(0));
            if (call.segments.size() == 2) {
                throw new StubServer.Status(302, server.apiUrl() + "track/" + call.segments.get(0) + "/"
                        + call.segments.get(1) + "/1");
            }
            throw new StubServer.Status(302, "market://details?id=" + offer.get("apn").getAsString()
                    + "&referrer=cb_" + call.segments.get(1));
        });

        server.route("POST", "taskEvent", call -> {
            StubServer.User user = call.user();
            JsonObject offer = offer(offers, call.require("oi"));
            JsonObject statuses = progress(user, offer).getAsJsonObject("us");
            String taskId = call.require("ti");
            int status = call.intParam("ts");
            if (!statuses.has(taskId)) {
                throw new StubServer.Status(404, "No such task");
            }
            if (status == 4 && statuses.get(taskId).getAsInt() != 4) {
                for (JsonElement task : offer.getAsJsonArray("t")) {
                    if (task.getAsJsonObject().get("ti").getAsString().equals(taskId)) {
                        user.balance += task.getAsJsonObject().get("trv").getAsInt();
                    }
                }
            }
            statuses.addProperty(taskId, status);
            list(user, "taskEvents").add(call.params);
            return "{\"status\":\"ok\"}";
        });

        server.route("POST", "offerCancel", call -> {
            StubServer.User user = call.user();
            JsonObject progress = progress(user, offer(offers, call.require("oi")));
            progress.addProperty("os", "5");
            for (Map.Entry<String, JsonElement> task : progress.getAsJsonObject("us").entrySet()) {
                if (task.getValue().getAsInt() < 4) {
                    task.setValue(new JsonPrimitive(5));
                }
            }
            return "{\"status\":\"ok\"}";
        });

        server.route("POST", "packages", call -> {
            StubServer.User user = call.user();
            JsonArray names = call.params.getAsJsonArray("pkgs");
            if (names == null) {
                throw new StubServer.Status(400, "Missing pkgs");
            }
            list(user, call.intParam("in") == 1 ? "installedPackages" : "removedPackages").addAll(names);
            return "{\"status\":\"ok\"}";
        });

        server.route("POST", "offerFeedback", call -> {
            StubServer.User user = call.user();
            offer(offers, call.require("offer_id"));
            if (!call.require("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || call.require("feedback").length() < 10) {
                throw new StubServer.Status(400, "Please give a valid mail id and at least 10 characters");
            }
            list(user, "offerFeedback").add(call.params);
            return "{\"status\":\"ok\"}";
        });
    }

    /** The seeded offer; 404 for an unknown id, 410 for an expired one. */
    private static JsonObject offer(Map<String, JsonObject> offers, String offerId) {
        JsonObject offer = offers.get(offerId);
        if (offer == null) {
            throw new StubServer.Status(404, "No such offer");
        }
        if (offer.has("expired") && offer.get("expired").getAsBoolean()) {
            throw new StubServer.Status(410, "This offer has expired");
        }
        return offer;
    }

    /** The user's progress on an offer, started from the seeded task statuses. */
    private static JsonObject progress(StubServer.User user, JsonObject offer) {
        if (!user.data.has("offers")) {
            user.data.add("offers", new JsonObject());
        }
        JsonObject all = user.data.getAsJsonObject("offers");
        String offerId = offer.get("oi").getAsString();
        if (!all.has(offerId)) {
            JsonObject progress = new JsonObject();
            progress.addProperty("os", "0");
            progress.addProperty("since", System.currentTimeMillis());
            JsonObject statuses = new JsonObject();
            for (JsonElement task : offer.getAsJsonArray("t")) {
                statuses.add(task.getAsJsonObject().get("ti").getAsString(), task.getAsJsonObject().get("us"));
            }
            progress.add("us", statuses);
            all.add(offerId, progress);
        }
        return all.getAsJsonObject(offerId);
    }

    private static JsonArray list(StubServer.User user, String name) {
        if (!user.data.has(name)) {
            user.data.add(name, new JsonArray());
        }
        return user.data.getAsJsonArray(name);
    }
}
