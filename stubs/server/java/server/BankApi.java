package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bank transfer: the user's bank accounts, IFSC lookup in a seeded table, and a withdrawal that
 * needs an OTP sent to the mobile number and keeps to the min, max and daily limits.
 */
class BankApi {

    static void register(StubServer server) {
        JsonObject seed = StubServer.seed("bank");
        JsonObject ifscTable = seed.getAsJsonObject("ifsc");
        // The withdrawal limits (mi, ma, dl) as the balance endpoint reports them.
        JsonObject limits = StubServer.seed("home").getAsJsonObject("limits").getAsJsonObject("w");
        Map<String, List<JsonObject>> accounts = new ConcurrentHashMap<>();
        Map<String, JsonObject> otps = new ConcurrentHashMap<>();
        Map<String, Integer> withdrawnToday = new ConcurrentHashMap<>();
        int[] lastId = {0};
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("accounts").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement seeded : entry.getValue().getAsJsonArray()) {
                JsonObject account = seeded.getAsJsonObject().deepCopy();
                account.addProperty("id", String.valueOf(++lastId[0]));
                account.add("bankName", ifscTable.getAsJsonObject(account.get("ifscCode").getAsString()).get("bankName"));
                account.add("branchName", ifscTable.getAsJsonObject(account.get("ifscCode").getAsString()).get("branchName"));
                list.add(account);
            }
            accounts.put(entry.getKey(), list);
        }

        server.route("GET", "bankAccounts", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject account : accounts.getOrDefault(call.user().id, new ArrayList<>())) {
                JsonObject item = new JsonObject();
                item.add("id", account.get("id"));
                item.addProperty("accountNumber", mask(account.get("number").getAsString()));
                item.add("bankName", account.get("bankName"));
                item.add("branchName", account.get("branchName"));
                item.add("ifscCode", account.get("ifscCode"));
                list.add(item);
            }
            return WalletApi.wrap(list);
        });

        server.route("GET", "ifsc", call -> {
            call.user();
            String code = call.segments.isEmpty() ? "" : call.segments.get(0).toUpperCase();
            if (!ifscTable.has(code)) {
                throw new StubServer.Status(400, "No bank branch found for IFSC " + code);
            }
            JsonObject reply = ifscTable.getAsJsonObject(code).deepCopy();
            reply.addProperty("ifsc", code);
            return reply;
        });

        server.route("POST", "bankAccount", call -> {
            StubServer.User user = call.user();
            String holder = call.require("achn");
            String number = call.require("acn");
            String code = call.require("if").toUpperCase();
            call.require("bn");
            call.require("bb");
            if (!number.matches("[0-9]{8,18}")) {
                throw new StubServer.Status(400, "Invalid account number");
            } else if (!ifscTable.has(code)) {
                throw new StubServer.Status(400, "No bank branch found for IFSC " + code);
            }
            JsonObject account = new JsonObject();
            synchronized (lastId) {
                account.addProperty("id", String.valueOf(++lastId[0]));
            }
            account.addProperty("holder", holder);
            account.addProperty("number", number);
            account.addProperty("ifscCode", code);
            account.add("bankName", ifscTable.getAsJsonObject(code).get("bankName"));
            account.add("branchName", ifscTable.getAsJsonObject(code).get("branchName"));
            accounts.computeIfAbsent(user.id, id -> new ArrayList<>()).add(account);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", account.get("id").getAsInt());
            reply.add("bankName", account.get("bankName"));
            reply.add("branchName", account.get("branchName"));
            return reply;
        });

        server.route("DELETE", "bankAccount", call -> {
            List<JsonObject> list = accounts.getOrDefault(call.user().id, new ArrayList<>());
            JsonObject account = find(list, call.segments.isEmpty() ? null : call.segments.get(0));
            list.remove(account);
            JsonArray reply = new JsonArray();
            reply.add(account.get("id"));
            return reply;
        });

        server.route("POST", "withdrawalOtp", call -> {
            StubServer.User user = call.user();
            String mobile = call.require("mn");
            int amount = call.intParam("amt");
            if (!mobile.matches("[0-9]{10}")) {
                throw new StubServer.Status(400, "Invalid mobile number");
            }
            checkLimits(user, amount, limits, withdrawnToday);
            JsonObject otp = new JsonObject();
            otp.addProperty("code", 100000 + new Random().nextInt(900000));
            otp.addProperty("mn", mobile);
            otp.addProperty("amt", amount);
            otp.addProperty("verified", false);
            otps.put(user.id, otp);
            server.sendSms(mobile, otp.get("code").getAsInt() + " is your CashBoss OTP to withdraw Rs." + amount + " to your bank account.");
            return message("OTP sent");
        });

        server.route("POST", "withdrawalOtpVerify", call -> {
            JsonObject otp = otps.get(call.user().id);
            if (otp == null || !otp.get("mn").getAsString().equals(call.require("mn"))
                    || otp.get("code").getAsInt() != call.intParam("otp")) {
                throw new StubServer.Status(400, "Invalid OTP. Please check the code and try again.");
            }
            otp.addProperty("verified", true);
            return message("OTP verified");
        });

        server.route("POST", "bankWithdrawal", call -> {
            StubServer.User user = call.user();
            int amount = call.intParam("amt");
            JsonObject otp = otps.get(user.id);
            if (otp == null || !otp.get("verified").getAsBoolean() || !otp.get("mn").getAsString().equals(call.require("mn"))
                    || otp.get("amt").getAsInt() != amount) {
                throw new StubServer.Status(400, "Please verify the OTP first");
            }
            JsonObject account = find(accounts.getOrDefault(user.id, new ArrayList<>()), call.require("baid"));
            synchronized (user) {
                checkLimits(user, amount, limits, withdrawnToday);
                user.balance -= amount;
                withdrawnToday.merge(user.id + " " + LocalDate.now(), amount, Integer::sum);
            }
            otps.remove(user.id);
            JsonArray withdrawals = user.data.has("withdrawals") ? user.data.getAsJsonArray("withdrawals") : new JsonArray();
            user.data.add("withdrawals", withdrawals);
            JsonObject entry = new JsonObject();
            entry.add("baid", account.get("id"));
            entry.addProperty("amt", amount);
            withdrawals.add(entry);
            JsonObject data = new JsonObject();
            data.addProperty("bal", user.balance);
            return WalletApi.wrap(data);
        });
    }

    private static void checkLimits(StubServer.User user, int amount, JsonObject limits, Map<String, Integer> withdrawnToday) {
        int min = limits.get("mi").getAsInt();
        int max = limits.get("ma").getAsInt();
        int daily = limits.get("dl").getAsInt();
        if (amount < min || amount > max) {
            throw new StubServer.Status(400, "Min Rs." + min + " and Max Rs." + max + " can be withdrawn at a time");
        } else if (withdrawnToday.getOrDefault(user.id + " " + LocalDate.now(), 0) + amount > daily) {
            throw new StubServer.Status(400, "This would exceed your daily limit of Rs." + daily);
        } else if (amount > user.balance) {
            throw new StubServer.Status(400, "Insufficient balance");
        }
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject account : list) {
            if (account.get("id").getAsString().equals(id)) {
                return account;
            }
        }
        throw new StubServer.Status(404, "No such bank account");
    }

    /** "123456789012" -> "12xxxxxxxx12", as the app masks the numbers it keeps. */
    private static String mask(String number) {
        return number.substring(0, 2) + number.substring(2, number.length() - 2).replaceAll(".", "x") + number.substring(number.length() - 2);
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("msg", text);
        return reply;
    }
}
