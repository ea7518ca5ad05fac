/*
 * Builds the offer catalogue in seed order and writes each seeded user's history into User.data
 * "offers", which OffersApi also fills. offerOpen hides statuses 4, 5 and 6, and an offer with no
 * entry counts as 0. offerHistory reverses insertion order and pages ten at a time; for example,
 * page 1 of 23 ids covers indexes 10 to 19. Ids missing from the catalogue are dropped, so a page
 * may hold fewer.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's endpoints: the offer wall, the user's offer history and the wallet balance.
 * The user's offers are user.data "offers" (offer id -> {"os": status, ...}, oldest first), which
 * OffersApi adds to and changes; home.json "history" seeds past ones. The list fields of each offer
 * are home.json "offers" (offers 101-105 are offers.json's, with details).
 */
class HomeApi {

    static final int HISTORY_PAGE_SIZE = 10;

    static void register(StubServer server) {
        JsonObject seed = StubServer.seed("home");
        JsonObject limits = seed.getAsJsonObject("limits");
        Map<String, JsonObject> catalogue = new LinkedHashMap<>();
        for (JsonElement offer : seed.getAsJsonArray("offers")) {
            catalogue.put(offer.getAsJsonObject().get("oi").getAsString(), offer.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> history : seed.getAsJsonObject("history").entrySet()) {
            StubServer.User user = server.users.get(history.getKey());
            if (user != null) {
                JsonObject offers = offersOf(user);
                for (Map.Entry<String, JsonElement> offer : history.getValue().getAsJsonObject().entrySet()) {
                    JsonObject progress = new JsonObject();
                    progress.add("os", offer.getValue());
                    offers.add(offer.getKey(), progress);
                }
            }
        }

        // The offers the user has not finished (completed, failed or expired), and the banners.
        server.route("GET", "offerOpen", call -> {
            JsonObject statuses = offersOf(call.user());
            JsonArray offers = new JsonArray();
            for (JsonObject offer : catalogue.values()) {
                String status = status(statuses, offer.get("oi").getAsString());
                if (!status.matches("[456]")) {
                    offers.add(withStatus(offer, status));
                }
            }
            JsonObject data = new JsonObject();
            data.add("offers", offers);
            data.add("banners", seed.get("banners"));
            return reply(data);
        });

        // The user's offers, newest first, page "pn" (from 0); 404 past the last page.
        server.route("GET", "offerHistory", call -> {
            JsonObject statuses = offersOf(call.user());
            int page = call.intParam("pn");
            List<String> ids = new ArrayList<>(statuses.keySet());
            Collections.reverse(ids);
            int from = page * HISTORY_PAGE_SIZE;
            if (page < 0 || from >= ids.size()) {
                throw new StubServer.Status(404, "No more offers");
            }
            JsonArray offers = new JsonArray();
            for (String id : ids.subList(from, Math.min(from + HISTORY_PAGE_SIZE, ids.size()))) {
                if (catalogue.containsKey(id)) {
                    offers.add(withStatus(catalogue.get(id), status(statuses, id)));
                }
            }
            JsonObject data = new JsonObject();
            data.add("offers", offers);
            return reply(data);
        });

        // The balance, the minimum each way of spending it needs (mp recharge, mbp wallet
        // transfer, mwp bank transfer) and the limits of each (r, b, w).
        server.route("GET", "balance", call -> {
            StubServer.User user = call.user();
            JsonObject data = limits.deepCopy();
            data.addProperty("bln", user.balance);
            data.addProperty("re", user.balance >= limits.get("mp").getAsInt());
            return reply(data);
        });
    }

    static JsonObject offersOf(StubServer.User user) {
        if (!user.data.has("offers")) {
            user.data.add("offers", new JsonObject());
        }
        return user.data.getAsJsonObject("offers");
    }

    private static String status(JsonObject offers, String offerId) {
        return offers.has(offerId) ? offers.getAsJsonObject(offerId).get("os").getAsString() : "0";
    }

    private static JsonObject withStatus(JsonObject offer, String status) {
        JsonObject copy = offer.deepCopy();
        copy.addProperty("st", status);
        return copy;
    }

    private static JsonObject reply(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }
}
