/*
 * Tests JSONParser against a local HttpServer on a free loopback port. The server echoes the
 * request method and the raw form body as JSON. The path /error answers with status 500, and
 * /broken answers with a cut-off JSON body. The tests check that name/value arrays become a
 * URL-encoded POST, that the URL-only call is a GET, and that an error status or an unparsable
 * body gives null.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The /broken body ends after the colon, so it is not valid JSON.
            String body = path.equals("/broken") ? "{\"result\":"
                    : "{\"method\":\"" + exchange.getRequestMethod() + "\",\"form\":" + JSONObject.quote(form) + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/error") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void postsTheFormOrGetsAndParsesTheAnswer() throws Exception {
        JSONObject json = new JSONParser().getJSONFromUrl(url + "/sync.php", new String[] {"appid", "ver"},
                new String[] {"7", "1 2"});
        assertEquals("POST", json.getString("method"));
        // The pairs are joined with & and form-encoded, so the space in "1 2" becomes +.
        assertEquals("appid=7&ver=1+2", json.getString("form"));
        assertEquals("GET", new JSONParser().getJSONFromUrl(url + "/json").getString("method"));
    }

    @Test
    public void errorStatusOrBrokenBodyGivesNull() {
        assertNull(new JSONParser().getJSONFromUrl(url + "/error"));
        // Empty arrays still take the POST path, and the broken body must give null there too.
        assertNull(new JSONParser().getJSONFromUrl(url + "/broken", new String[0], new String[0]));
    }
}
