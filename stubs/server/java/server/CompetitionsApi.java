/*
 * Registers the competition and spin-wheel routes over in-memory state built from the competitions
 * seed on each register call. Competitions keep seed order, and participations are kept per user
 * id and competition id, with ids P1, P2 and so on from one shared counter. The list skips
 * competitions whose end is not after now and answers 404 when none are left. Details and
 * subscribe go through running(), which gives 404 or 410, and subscribing twice returns the first
 * participation. spinsLeft refills User.data "spins" on first use, or once nextSpinAt has passed
 * at zero. spin sets nextSpinAt on the last spin, pays a random slot and sets the level to 1 +
 * spun/10.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Competitions (list, details, subscribe) and the spin wheel (status, spin), seeded from
 * data/competitions.json. Dates are UTC "yyyy-MM-dd HH:mm:ss"; a competition whose "ce" has passed
 * is over.
 */
class CompetitionsApi {

    static void register(StubServer server) {
        JsonObject seed = StubServer.seed("competitions");
        Map<String, JsonObject> competitions = new LinkedHashMap<>();
        for (JsonElement element : seed.getAsJsonArray("competitions")) {
            competitions.put(element.getAsJsonObject().get("ci").getAsString(), element.getAsJsonObject());
        }
        JsonObject wheel = seed.getAsJsonObject("wheel");
        // user id -> competition id -> the participation {"cpi", "cpe"}
        Map<String, Map<String, JsonObject>> participations = new HashMap<>();
        int[] lastParticipation = {0};
        Random random = new Random();

        server.route("GET", "competitions", call -> {
            Map<String, JsonObject> joined = participations.computeIfAbsent(call.user().id, id -> new HashMap<>());
            JsonArray list = new JsonArray();
            for (JsonObject competition : competitions.values()) {
                if (isOver(competition)) {
                    continue;
                }
                JsonObject row = new JsonObject();
                for (String key : new String[] {"ci", "ct", "ciu", "cd"}) {
                    row.add(key, competition.get(key));
                }
                JsonObject participation = joined.get(competition.get("ci").getAsString());
                row.addProperty("cpi", participation == null ? "" : participation.get("cpi").getAsString());
                row.addProperty("cps", participation == null ? "2" : "1");
                list.add(row);
            }
            if (list.size() == 0) {
                throw new StubServer.Status(404, "No competition is running");
            }
            return data(list);
        });

        // competitionDetails/<id>
        server.route("GET", "competitionDetails", call -> {
            String userId = call.user().id;
            String id = call.segments.isEmpty() ? call.require("ci") : call.segments.get(0);
            JsonObject competition = running(competitions, id);
            JsonObject details = new JsonObject();
            for (String key : new String[] {"ct", "ce", "cty", "cd", "cru"}) {
                details.add(key, competition.get(key));
            }
            JsonObject participation = participations.computeIfAbsent(userId, u -> new HashMap<>())
                    .get(competition.get("ci").getAsString());
            if (participation != null) {
                details.add("cpe", participation.get("cpe"));
            }
            return data(details);
        });

        // Joins the user to a competition until it ends or "days" days have passed, whichever is first.
        server.route("POST", "subscribeCompetition", call -> {
            Map<String, JsonObject> joined = participations.computeIfAbsent(call.user().id, id -> new HashMap<>());
            JsonObject competition = running(competitions, call.require("ci"));
            String id = competition.get("ci").getAsString();
            JsonObject participation = joined.get(id);
            if (participation == null) {
                Date end = new Date(System.currentTimeMillis() + competition.get("days").getAsLong() * 86400000L);
                Date competitionEnd = parse(competition.get("ce").getAsString());
                participation = new JsonObject();
                participation.addProperty("cpi", "P" + (++lastParticipation[0]));
                participation.addProperty("cpe", format(end.before(competitionEnd) ? end : competitionEnd));
                joined.put(id, participation);
            }
            return data(participation);
        });

        server.route("GET", "spinStatus", call -> {
            StubServer.User user = call.user();
            int spins = spinsLeft(user, wheel);
            long wait = spins > 0 ? 0
                    : (user.data.get("nextSpinAt").getAsLong() - System.currentTimeMillis() + 999) / 1000;
            JsonObject status = new JsonObject();
            status.addProperty("sa", spins);
            status.addProperty("ns", wait);
            status.addProperty("sm", spins > 0 ? "You have " + spins + " spins left"
                    : "No spins left. Your next spin is in");
            status.add("av", wheel.get("available"));
            status.add("sd", wheel.get("description"));
            return data(status);
        });

        // Uses one spin, picks a slot and credits its reward; when the last spin is used, the next
        // ones come after waitSeconds. The level goes up every 10 spins.
        server.route("POST", "spin", call -> {
            StubServer.User user = call.user();
            int spins = spinsLeft(user, wheel);
            if (spins == 0) {
                throw new StubServer.Status(403, "No spins left");
            }
            user.data.addProperty("spins", --spins);
            if (spins == 0) {
                long wait = wheel.get("waitSeconds").getAsLong() * 1000;
                user.data.addProperty("nextSpinAt", System.currentTimeMillis() + wait);
            }
            JsonArray slots = wheel.getAsJsonArray("slots");
            int index = random.nextInt(slots.size());
            int reward = slots.get(index).getAsInt();
            user.balance += reward;
            int spun = user.data.has("spun") ? user.data.get("spun").getAsInt() + 1 : 1;
            user.data.addProperty("spun", spun);
            user.level = 1 + spun / 10;
            JsonObject result = new JsonObject();
            result.addProperty("sa", spins);
            result.addProperty("sm", spins > 0 ? "You have " + spins + " spins left" : "No spins left");
            result.addProperty("rt", reward > 0 ? "Congratulations!" : "Better luck next time");
            result.addProperty("rm", reward > 0 ? "You won Rs. " + reward + ". It is added to your wallet."
                    : "You won nothing this time.");
            result.addProperty("si", index);
            result.addProperty("bal", user.balance);
            result.addProperty("lvl", user.level);
            return data(result);
        });
    }

    /** The user's spins, refilled once the wait after the last one has passed. */
    private static int spinsLeft(StubServer.User user, JsonObject wheel) {
        if (!user.data.has("spins") || (user.data.get("spins").getAsInt() == 0
                && System.currentTimeMillis() >= user.data.get("nextSpinAt").getAsLong())) {
            user.data.addProperty("spins", wheel.get("spins").getAsInt());
        }
        return user.data.get("spins").getAsInt();
    }

    private static JsonObject running(Map<String, JsonObject> competitions, String id) throws ParseException {
        JsonObject competition = competitions.get(id);
        if (competition == null) {
            throw new StubServer.Status(404, "No such competition");
        }
        if (isOver(competition)) {
            throw new StubServer.Status(410, "The competition is over");
        }
        return competition;
    }

    private static boolean isOver(JsonObject competition) throws ParseException {
        return !parse(competition.get("ce").getAsString()).after(new Date());
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parse(String date) throws ParseException {
        return utc().parse(date);
    }

    private static String format(Date date) {
        return utc().format(date);
    }

    private static String data(JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add("data", value);
        return reply.toString();
    }
}
