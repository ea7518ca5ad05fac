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
 * Each user's offers are kept in user.data "offers" (offer id -> status "st", oldest first), seeded
 * from home.json "history"; the offers area adds and changes them.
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
                user.data.add("offers", history.getValue().deepCopy());
            }
        }

        // The offers the user can still take up (not completed, not expired), and the banners.
        server.route("GET", "offerOpen", call -> {
            JsonObject statuses = offersOf(call.user());
            JsonArray offers = new JsonArray();
            for (JsonObject offer : catalogue.values()) {
                String status = statuses.has(offer.get("oi").getAsString())
                        ? statuses.get(offer.get("oi").getAsString()).getAsString() : "0";
                if (!status.equals("4") && !status.equals("6")) {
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
                    offers.add(withStatus(catalogue.get(id), statuses.get(id).getAsString()));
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
