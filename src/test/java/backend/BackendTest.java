/*
 * Tests the local backend over real HTTP. One server is started for the class and reset before
 * each test. Every request goes through call, which stores the last status and body in fields for
 * the assertions that follow. The tests log in through a two-step token exchange, then check
 * statuses and error codes on the coin, purchase, download and tag endpoints.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The backend replacement's own rules that the app's jobs rest on, over HTTP. */
public class BackendTest {

    /**
     * Static, so one server serves every test of the class.
     */
    private static Backend backend;

    /**
     * Overwritten by each call; assertions read the values of the most recent call only.
     */
    private int code;
    private byte[] body;

    @BeforeClass
    public static void startServer() {
        backend = Backend.start(0);
    }

    @AfterClass
    public static void stopServer() {
        backend.stop();
    }

    @Before
    public void resetState() {
        // purchaseSpendsBonusCoinsFirstAndOnlyOnce expects 350 coins at its start, which holds
        // only if no earlier test's purchase is still on record.
        backend.reset();
    }

    @Test
    public void everyCallNeedsALiveAppToken() throws IOException {
        // With no token the reply is 403 with status error_code 20001; a made-up token and then a
        // logged-out one are refused the same way.
        JsonObject refused = call("api/coin/balance", null, null);
        assertEquals(403, code);
        assertEquals(20001, refused.getAsJsonObject("status").get("error_code").getAsInt());
        call("api/coin/balance", null, "made-up");
        assertEquals(403, code);

        String token = login("U1001");
        call("api/coin/balance", null, token);
        assertEquals(200, code);
        // Logout is a POST with an empty form; the same token is refused straight after.
        call("api/logout/post", "", token);
        call("api/coin/balance", null, token);
        assertEquals(403, code);
    }

    @Test
    public void purchaseSpendsBonusCoinsFirstAndOnlyOnce() throws IOException {
        String token = login("U1001");
        // Worked numbers: 350 in total before; after buying b102 at 90, paid is 260 and bonus 5, a
        // total of 265, which is 85 less.
        assertEquals("350", coins(token).get("total_coin").getAsString());

        JsonObject bought = call("api/v2/buy/commit/post", "book_id=b102&selling_price_b102=90&bonus_coin_b102=5", token);
        assertTrue(bought.getAsJsonObject("result").has("custom_genres"));
        JsonObject after = coins(token);
        assertEquals("260", after.get("paid_coin").getAsString());
        assertEquals("5", after.get("bonus_coin").getAsString());

        // Buying b102 again fails with 10002, and the total staying at 265 shows nothing was
        // charged twice.
        JsonObject again = call("api/v2/buy/commit/post", "book_id=b102&selling_price_b102=90", token);
        assertEquals("10002", error(again));
        assertEquals("265", coins(token).get("total_coin").getAsString());

        JsonObject stalePrice = call("api/v2/buy/commit/post", "book_id=b103&selling_price_b103=90", token);
        // Codes are compared as strings, so the leading zero of 030005 matters;
        // aBookNotBoughtIsRefused commits b103 at 100, so a price of 90 does not match that book.
        assertEquals("030005", error(stalePrice));

        String newcomer = login("U2001");
        JsonObject refused = call("api/v2/buy/commit/post", "book_id=b101&selling_price_b101=90", newcomer);
        assertEquals("10004", error(refused));
        // A refused purchase changes no balance and, by the empty history, leaves no record.
        assertEquals("0", coins(newcomer).get("total_coin").getAsString());
        JsonObject history = call("api/buy/history/list", null, newcomer);
        assertEquals(0, history.getAsJsonObject("result").getAsJsonArray("history").size());
    }

    @Test
    public void aBookNotBoughtIsRefused() throws IOException {
        String token = login("U1001");
        assertEquals("10006", error(call("api/v2/buy/reserve/post", "book_id=b103", token)));
        String owned = call("api/v2/buy/reserve/post", "book_id=b101", token).getAsJsonObject("result").get("dl_link").getAsString();
        // The link of an owned book with its id swapped to b103 gets 403, so the link is bound to
        // its book; substring turns the absolute link back into the path that call prefixes with
        // the server URL.
        call(owned.substring(backend.url().length()).replace("b101", "b103"), null, null);
        assertEquals(403, code);

        call("api/v2/buy/commit/post", "book_id=b103&selling_price_b103=100", token);
        String link = call("api/v2/buy/reserve/post", "book_id=b103", token).getAsJsonObject("result").get("dl_link").getAsString();
        call(link.substring(backend.url().length()), null, null);
        assertEquals(200, code);
        // The download must be a ZIP whose first entry is mimetype holding application/epub+zip,
        // as the EPUB format requires.
        try (ZipInputStream epub = new ZipInputStream(new java.io.ByteArrayInputStream(body))) {
            assertEquals("mimetype", epub.getNextEntry().getName());
            assertEquals("application/epub+zip", new String(epub.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void anUnknownTagIsRefusedOnEachTagList() throws IOException {
        String token = login("U1001");
        // Each list ends in ? or & so the tag_id parameter appends as a valid query; the list name
        // is the assertion message, so a failure names the list.
        for (String list : new String[]{"list?", "list?indies_top=1&", "book_list?", "product_list?", "periodic_product_list?", "indies_product_list?"}) {
            JsonObject refused = call("api/tag_item/" + list + "tag_id=t9", null, token);
            assertEquals(list, 404, code);
            assertEquals(list, "10008", refused.getAsJsonObject("status").get("error_code").getAsString());
        }
        JsonObject known = call("api/tag_item/periodic_product_list?tag_id=t3", null, token).getAsJsonObject("result");
        assertEquals("New serials", known.getAsJsonObject("tag").get("name").getAsString());
    }

    /**
     * The login takes two steps: the stub provider's token endpoint issues an access token, which
     * api/login/post exchanges for the app token the other calls send.
     */
    private String login(String lineUser) throws IOException {
        String lineToken = call("line/token", "user=" + lineUser, null).get("access_token").getAsString();
        JsonObject login = call("api/login/post", "access_token=" + lineToken + "&device_name=test", null);
        return login.getAsJsonObject("result").get("line_manga_token").getAsString();
    }

    private JsonObject coins(String token) throws IOException {
        return call("api/coin/balance", null, token).getAsJsonObject("result").getAsJsonObject("coin");
    }

    /**
     * Purchase errors sit under result.error, while auth and tag errors sit under status, so the
     * two are read in different places.
     */
    private static String error(JsonObject reply) {
        return reply.getAsJsonObject("result").getAsJsonObject("error").get("error_code").getAsString();
    }

    /** GET (form null) or POST a form; keeps the status and body, and answers the body as JSON when it is JSON. */
    private JsonObject call(String path, String form, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("X-LINE-MANGA-TOKEN", token);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // come from the error stream.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            body = in.readAllBytes();
        }
        String type = connection.getContentType();
        // Null for anything that is not JSON, such as the ZIP download, whose bytes stay in body.
        return type != null && type.startsWith("application/json")
                ? new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
    }
}
