package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The wallet: recharge service status, operators, mobile recharge and wallet transfer. Both
 * spend the user's balance, which must reach the option's minimum; each is kept in the user's
 * "recharges".
 */
class WalletApi {

    static void register(StubServer server) {
        JsonObject seed = StubServer.seed("wallet");
        JsonObject operators = seed.getAsJsonObject("operators");
        JsonObject types = seed.getAsJsonObject("types");
        // The balance each needs, as the balance endpoint reports it: mp recharge, mbp wallet transfer.
        JsonObject limits = StubServer.seed("home").getAsJsonObject("limits");

        server.route("GET", "rechargeStatus", call -> {
            call.user();
            JsonObject data = new JsonObject();
            data.addProperty("st", seed.get("rechargeService").getAsInt());
            return wrap(data);
        });

        server.route("GET", "operators", call -> {
            call.user();
            JsonObject ops = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : operators.entrySet()) {
                JsonObject op = entry.getValue().getAsJsonObject().deepCopy();
                op.addProperty("opid", entry.getKey());
                ops.add(entry.getKey(), op);
            }
            JsonObject data = new JsonObject();
            data.add("ops", ops);
            data.add("con", types);
            return wrap(data);
        });

        server.route("POST", "recharge", call -> {
            StubServer.User user = call.user();
            String number = mobile(call);
            JsonObject op = operators.getAsJsonObject(call.require("ot"));
            if (op == null) {
                throw new StubServer.Status(400, "Unknown operator");
            }
            String type = null;
            for (Map.Entry<String, JsonElement> entry : types.entrySet()) {
                if (entry.getValue().getAsString().equals(call.require("rt")) && op.get(entry.getKey()).getAsInt() == 1) {
                    type = entry.getKey();
                }
            }
            if (type == null) {
                throw new StubServer.Status(400, "This recharge type is not offered by " + op.get("on").getAsString());
            }
            int amount = spend(user, call.intParam("amt"), limits.get("mp").getAsInt(), "recharge");
            return record(user, amount, number, op.get("on").getAsString(), type, null);
        });

        server.route("POST", "walletTransfer", call -> {
            StubServer.User user = call.user();
            if (seed.get("transferService").getAsInt() != 1) {
                throw new StubServer.Status(503, "Wallet transfer is not available at the moment");
            }
            String number = mobile(call);
            if (!seed.get("walletOperator").getAsString().equals(call.require("ot"))
                    || !seed.get("walletType").getAsString().equals(call.require("rt"))) {
                throw new StubServer.Status(400, "Unknown wallet");
            }
            int amount = spend(user, call.intParam("amt"), limits.get("mbp").getAsInt(), "wallet transfer");
            return record(user, amount, number, "wallet", "wallet", "₹" + amount + " sent to the wallet of " + number);
        });
    }

    private static String mobile(StubServer.Call call) {
        String number = call.require("rn");
        if (!number.matches("[0-9]{10}")) {
            throw new StubServer.Status(400, "Invalid mobile number");
        }
        return number;
    }

    /** Takes amount off the balance, which must cover it and reach the minimum. */
    private static int spend(StubServer.User user, int amount, int minimum, String what) {
        synchronized (user) {
            if (amount <= 0) {
                throw new StubServer.Status(400, "Invalid amount");
            } else if (user.balance < minimum) {
                throw new StubServer.Status(400, "You need minimum Rs. " + minimum + " in your wallet to make a " + what);
            } else if (amount > user.balance) {
                throw new StubServer.Status(400, "Insufficient balance");
            }
            user.balance -= amount;
        }
        return amount;
    }

    private static JsonObject record(StubServer.User user, int amount, String number, String operator, String type, String message) {
        JsonArray recharges = user.data.has("recharges") ? user.data.getAsJsonArray("recharges") : new JsonArray();
        user.data.add("recharges", recharges);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(recharges.size() + 1));
        entry.addProperty("amt", String.valueOf(amount));
        entry.addProperty("rn", number);
        entry.addProperty("on", operator);
        entry.addProperty("rt", type);
        entry.addProperty("st", "1");
        recharges.add(entry);
        JsonObject data = new JsonObject();
        data.addProperty("st", 1);
        data.addProperty("bal", user.balance);
        if (message != null) {
            data.addProperty("msg", message);
        }
        return wrap(data);
    }

    static JsonObject wrap(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }
}
