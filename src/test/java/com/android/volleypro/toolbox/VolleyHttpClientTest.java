/*
 * Tests the app's Volley-based HTTP client against a com.sun HttpServer on a free loopback port.
 * It covers synchronous requests with retries, cookies and gzip, queued requests revalidated by
 * ETag, the disk cache's handling of corrupt files, retrying a redirect from HTTP to HTTPS, and
 * VolleyUtils.removeParams. Server handlers record what each attempt sent in the shared seen list,
 * which the tests then compare with what they expect. The list is copy-on-write because server
 * threads write to it while the test thread reads it.
 */
package com.android.volleypro.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.component.factory.ComponentSettings;
import com.qihoo.utils.ContextUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VolleyHttpClientTest {

    private HttpServer server;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound, so
        // runs never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/flaky", this::flaky);
        server.createContext("/etag", this::etag);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The client is set up as the app starts it: the Application's AppInitializer.initVolley hands
        // VolleyHttpClient the set-up (user agent and cookie interceptors, cache directory) run at first use.
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** First attempt fails with 500, the second answers gzipped JSON; records UA and Cookie of each attempt. */
    private void flaky(HttpExchange ex) throws java.io.IOException {
        // The attempt is recorded before any answer, so the 500 attempt counts too, and
        // seen.size() tells which attempt this is: the first call adds entry 1 and gets 500, and
        // the retry adds entry 2 and gets the JSON.
        seen.add(ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("Cookie"));
        if (seen.size() == 1) {
            // Length 4 matches the four bytes of "busy" exactly.
            ex.sendResponseHeaders(500, 4);
            ex.getResponseBody().write("busy".getBytes(StandardCharsets.UTF_8));
            ex.close();
            return;
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before gz.size() is read, so the gzip trailer
        // is part of the length sent.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("{\"errno\":\"0\",\"msg\":\"好\"}".getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().add("Content-Encoding", "gzip");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // The declared length is the compressed size; the test later asserts the decoded msg
        // field, so the client has to gunzip the body itself.
        ex.sendResponseHeaders(200, gz.size());
        ex.getResponseBody().write(gz.toByteArray());
        ex.close();
    }

    /** 304 for a request that names the current ETag, else the body with that ETag and no freshness. */
    private void etag(HttpExchange ex) throws java.io.IOException {
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        // String.valueOf turns a missing header into "null", so the first, unconditional fetch is
        // recorded as "null".
        seen.add(String.valueOf(inm));
        if ("\"v1\"".equals(inm)) {
            // -1 sends no body at all, as a 304 needs.
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        byte[] body = "{\"n\":1}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("ETag", "\"v1\"");
        // max-age=0 makes the cached entry stale at once, so the second fetch has to go back to
        // the server with the ETag instead of being answered from cache without a request.
        ex.getResponseHeaders().add("Cache-Control", "max-age=0");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Test
    public void syncRequestCarriesUserAgentAndCookiesIsRetriedAndGunzipped() throws Exception {
        // Written through a fresh store, as the login code does; the network's store must see it.
        BasicClientCookie cookie = new BasicClientCookie("Q", "abc");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        // The assertion below shows that the network's cookie store sees a cookie written through
        // a separate store instance.
        new PersistentCookieStore(ContextUtils.getApplicationContext()).addCookie(cookie);

        BaseJsonObjectRequest request = new BaseJsonObjectRequest(Request.Method.GET, base + "/flaky", null, null, null);
        // Timeout 5000 ms, one retry and backoff multiplier 1 give two attempts in all, which is
        // exactly what flaky needs to reach its gzipped answer.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        JSONObject json = (JSONObject) VolleyHttpClient.getInstance().getSyncJsonResponseData(request);

        assertNotNull(json);
        assertEquals("好", json.getString("msg"));
        // Two entries: the failed attempt and the retry. Entry 1, the retry, must carry the
        // configured user agent and the cookie header Q=abc.
        assertEquals(2, seen.size());
        assertEquals(ComponentSettings.getUserAgent() + "|Q=abc", seen.get(1));

        // Out of retries: the failure comes back as null.
        seen.clear();
        request = new BaseJsonObjectRequest(Request.Method.GET, base + "/flaky", null, null, null);
        // Clearing seen reset flaky, so this single attempt is the first again and gets 500; with
        // zero retries nothing follows, and the synchronous call returns null.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        assertNull(VolleyHttpClient.getInstance().getSyncJsonResponseData(request));
    }

    @Test
    public void queuedRequestIsServedFromCacheOn304() throws Exception {
        // The first fetch stores the body with its ETag. The second sends If-None-Match, gets a
        // 304, and the callback still receives the cached JSON.
        assertEquals("{\"n\":1}", fetchQueued(base + "/etag").toString());
        assertEquals("{\"n\":1}", fetchQueued(base + "/etag").toString());
        // subList(1, ...) skips the "null" of the first fetch; exactly one conditional request
        // must follow it, naming "v1".
        assertEquals(Collections.singletonList("\"v1\""), seen.subList(1, seen.size()));
    }

    private JSONObject fetchQueued(String url) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        VolleyHttpClient.getInstance().addToQueue(new BaseJsonObjectRequest(Request.Method.GET, url, null,
                result::set, result::set));
        // Polls up to 2000 times at 10 ms, about 20 s. Each pass idles the Robolectric main
        // looper, because Volley delivers its callbacks through the main thread, which does not
        // run on its own in these tests.
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(result.get()), result.get() instanceof JSONObject);
        return (JSONObject) result.get();
    }

    @Test
    public void corruptCacheFileIsDroppedOnLoadAndOnRead() throws Exception {
        File dir = new File(ContextUtils.getApplicationContext().getCacheDir(), "corrupt-test");
        Cache.Entry entry = new Cache.Entry();
        entry.data = "kept".getBytes(StandardCharsets.UTF_8);
        entry.responseHeaders = Collections.emptyMap();
        // 1 << 20 bytes, that is 1 MiB, is the cache's size limit.
        SafeDiskBasedCache first = new SafeDiskBasedCache(dir, 1 << 20);
        first.initialize();
        first.put("good", entry);
        File bad = new File(dir, "bad");
        writeCorrupt(bad);

        // A second instance scans the directory again: initialize must delete the unreadable file
        // and still load the good entry.
        SafeDiskBasedCache cache = new SafeDiskBasedCache(dir, 1 << 20);
        cache.initialize();
        assertFalse(bad.exists());
        assertEquals("kept", new String(cache.get("good").data, StandardCharsets.UTF_8));

        // This file is corrupted after it has been indexed, so get must return null and delete the
        // file rather than throw.
        writeCorrupt(cache.getFileForKey("good"));
        assertNull(cache.get("good"));
        assertFalse(cache.getFileForKey("good").exists());
    }

    /** The cache file magic followed by a negative string length. */
    private static void writeCorrupt(File file) throws java.io.IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            DataOutputStream data = new DataOutputStream(out);
            // little-endian as DiskBasedCache writes: magic 0x20150306, then a long of -5
            data.write(new byte[]{0x06, 0x03, 0x15, 0x20});
            data.write(new byte[]{(byte) 0xfb, -1, -1, -1, -1, -1, -1, -1});
        }
    }

    @Test
    public void redirectToHttpsIsRetriedOverHttps() throws Exception {
        // A raw ServerSocket with backlog 2 and a 5 s accept timeout, because the same port has to
        // answer first plain HTTP and then take a TLS connection.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 2, java.net.InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            String url = "http://127.0.0.1:" + socket.getLocalPort() + "/x";
            // The peer answers the first connection with a 301 to the https form of the same URL,
            // then records the first byte read from the second connection.
            Thread peer = new Thread(() -> {
                try (java.net.Socket plain = socket.accept()) {
                    plain.getInputStream().read(new byte[4096]);
                    // Content-Length 0 and Connection: close let the client finish the redirect
                    // response and open a new connection for the next attempt.
                    plain.getOutputStream().write(("HTTP/1.1 301 Moved\r\nLocation: " + url.replace("http:", "https:")
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    try (java.net.Socket tls = socket.accept()) {
                        seen.add("first byte " + tls.getInputStream().read());
                    }
                } catch (java.io.IOException e) {
                    seen.add(e.toString());
                }
            });
            peer.start();
            BaseJsonObjectRequest request = new BaseJsonObjectRequest(Request.Method.GET, url, null, null, null);
            // One retry allows the second attempt, which goes over HTTPS.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            // Null because the TLS handshake never completes: the peer reads one byte and closes
            // the connection.
            assertNull(VolleyHttpClient.getInstance().getSyncJsonResponseData(request));
            peer.join(5000);
            // 22 opens a TLS handshake; the switch is undone once the request is done.
            assertEquals(Collections.singletonList("first byte 22"), seen);
            assertEquals(url, request.getUrl());
        }
    }

    @Test
    public void removeParamsDropsOnlyTheNamedParams() {
        // Removing page from the middle leaves one & between the neighbours, removing the only
        // parameter leaves the trailing "?", and pages is kept because names must match as a
        // whole.
        assertEquals("http://h/l?a=1&b=2", VolleyUtils.removeParams("http://h/l?a=1&page=3&b=2", new String[]{"page"}));
        assertEquals("http://h/l?", VolleyUtils.removeParams("http://h/l?page=2", new String[]{"page"}));
        assertEquals("http://h/l?pages=1", VolleyUtils.removeParams("http://h/l?pages=1", new String[]{"page"}));
    }
}
