/*
 * Checks that ApiHttpClient.post sends the cookies held in a supplied CookieManager as a Cookie
 * request header, using a JDK HttpServer on loopback that records that header and answers with a
 * fixed JSON body.
 */
package com.sensetime.sensear.codec;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHttpClientTest {

    @Test
    public void postsTheStoredCookiesAsACookieHeader() throws Exception {
        final AtomicReference<String> cookieHeader = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which the URL then reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            cookieHeader.set(exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = "{\"status\":\"OK\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/sensear/v1/sdk/authorize";
            CookieManager cookies = new CookieManager();
            HttpCookie session = new HttpCookie("sid", "1");
            // Path "/" lets the store match the cookie to the authorize path below it.
            session.setPath("/");
            // Version 0 makes the cookie serialize as plain sid=1, while the default version 1
            // would put the value in quotes.
            session.setVersion(0);
            cookies.getCookieStore().add(new URI(url), session);
            // The returned text is the response body with a newline in front.
            assertEquals("\n{\"status\":\"OK\"}", ApiHttpClient.post(url, "appKey=app", cookies, true));
            assertEquals("sid=1", cookieHeader.get());
        } finally {
            server.stop(0);
        }
    }
}
