package home;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.StubServer;

/** The stub server's home endpoints: paging, what the wall lists, the balance. */
public class HomeApiTest {

    private static StubServer server;
    private static final String USER = "?uid=1001&at=token-1001";

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void reset() {
        server.reset();
    }

    /** The HTTP status and, for 200, the reply's "data". */
    private static Object get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        if (connection.getResponseCode() != 200) {
            return connection.getResponseCode();
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject().get("data");
        }
    }

    @Test
    public void historyPagesNewestFirstAndEndsWith404() throws Exception {
        JsonArray first = ((JsonObject) get("offerHistory" + USER + "&pn=0")).getAsJsonArray("offers");
        assertEquals(10, first.size());
        assertEquals("117", first.get(0).getAsJsonObject().get("oi").getAsString());
        assertEquals("4", first.get(0).getAsJsonObject().get("st").getAsString());
        assertEquals(2, ((JsonObject) get("offerHistory" + USER + "&pn=1")).getAsJsonArray("offers").size());
        assertEquals(404, get("offerHistory" + USER + "&pn=2"));

        server.users.get("1001").data.remove("offers");
        assertEquals(404, get("offerHistory" + USER + "&pn=0"));
        assertEquals(401, get("offerHistory?uid=1001&at=wrong&pn=0"));
    }

    @Test
    public void wallLeavesOutFinishedOffers() throws Exception {
        JsonObject data = (JsonObject) get("offerOpen" + USER);
        assertEquals(4, data.getAsJsonArray("offers").size());
        assertEquals("0", data.getAsJsonArray("offers").get(0).getAsJsonObject().get("st").getAsString());
        JsonObject banner = data.getAsJsonArray("banners").get(0).getAsJsonObject();
        assertEquals("https://www.service.example/refer-and-earn", banner.get("dl").getAsString());

        JsonObject completed = new JsonObject();
        completed.addProperty("os", "4");
        server.users.get("1001").data.getAsJsonObject("offers").add("103", completed);
        assertEquals(3, ((JsonObject) get("offerOpen" + USER)).getAsJsonArray("offers").size());
    }

    @Test
    public void balanceFollowsTheUser() throws Exception {
        server.users.get("1001").balance = 40;
        JsonObject data = (JsonObject) get("balance" + USER);
        assertEquals(40, data.get("bln").getAsInt());
        assertEquals(false, data.get("re").getAsBoolean());
        assertEquals(200, data.getAsJsonObject("w").get("mi").getAsInt());
    }
}
