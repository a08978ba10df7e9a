/*
 * Exercises AppUtils.checkLogin against a local HttpServer, and checks that it tells an accepted
 * login, a refused one and an unreachable service apart. One context answers according to the
 * Authorization header. Another always fails with 500. Stopping the server covers a refused
 * connection. The one-element reply array is how checkLogin hands back the parsed JSON body, and
 * it is reset between calls so that a leftover object cannot satisfy a later check.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    HttpServer server;
    String url;

    /** Answers 200 to the account's credentials, 401 with the service's message to others. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick a free port; the real port is read back when url
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/vanfax/v2/test/", exchange -> {
            // Only an exact match of this one Basic header counts as known; any other credentials
            // get 401 with a JSON message.
            boolean known = "Basic YW5uYUBleGFtcGxlLm9yZzpzZWNyZXQ=".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (known ? "{\"resultcode\":0,\"tokens\":3}" : "{\"resultcode\":1,\"message\":\"Wrong password\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/api/broken/", exchange -> {
            // A length of -1 sends no body at all, so checkLogin has no JSON to parse for this
            // path.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void checkLoginTellsAcceptedRefusedAndUnavailableApart() throws Exception {
        // Single-element array used as an out parameter that checkLogin fills with the response
        // JSON.
        JSONObject[] reply = new JSONObject[1];
        assertEquals(AppUtils.LoginResult.OK, AppUtils.checkLogin(url + "/api/vanfax/v2/test/", "anna@example.org", "secret", true, reply));
        assertEquals(3, reply[0].getInt("tokens"));

        // Cleared so the next assertion can only pass on the object this call stores.
        reply[0] = null;
        assertEquals(AppUtils.LoginResult.INVALID_AUTH, AppUtils.checkLogin(url + "/api/vanfax/v2/test/", "anna@example.org", "guess", true, reply));
        assertEquals("Wrong password", reply[0].getString("message"));

        // Reset once for both unavailable cases below, and the final assertNull shows that neither
        // the 500 reply nor the failed connection stores a reply.
        reply[0] = null;
        assertEquals(AppUtils.LoginResult.WS_UNAVAILABLE, AppUtils.checkLogin(url + "/api/broken/", "anna@example.org", "secret", true, reply));
        // With the server stopped the connection itself fails, which must also map to
        // WS_UNAVAILABLE.
        server.stop(0);
        assertEquals(AppUtils.LoginResult.WS_UNAVAILABLE, AppUtils.checkLogin(url + "/api/vanfax/v2/test/", "anna@example.org", "secret", true, reply));
        assertNull(reply[0]);
    }
}
