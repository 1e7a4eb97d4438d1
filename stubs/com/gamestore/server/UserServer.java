package com.gamestore.server;

import com.qihoo360.accounts.api.AccountServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's user server (likes and user info), which can't be had: a small HTTP
 * server on this machine's loopback address. It knows the caller by the Q and T login cookies,
 * checked with the {@link AccountServer} stand-in. Point the app at it with the system property
 * "gamestore.api.url" = {@link #getBaseUrl()}.
 * <ul>
 * <li>POST /like, form "pnames=a,b&state=1|2": likes (1) or unlikes (2) the apps for the user.</li>
 * <li>GET /likes: {"errno":0,"data":[{"items":[{"pname":..}]},..]}, one entry per liked app.</li>
 * <li>GET /userinfo: {"errno":0,"data":{"nick_name","face_url","sex","birthday"}} (face_url
 * "&lt;base&gt;/face/&lt;qid&gt;.png").</li>
 * </ul>
 * Without a valid login the reply is {"errno":401,"errmsg":"not logged in"}.
 */
public class UserServer {

    private final HttpServer server;
    private final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();

    /** Starts on 127.0.0.1 at a free port. */
    public UserServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply;
                try {
                    reply = answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    reply = "{\"errno\":500}".getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The apps the user with this qid likes. */
    public synchronized Set<String> likesOf(String qid) {
        Set<String> set = likes.get(qid);
        return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(set);
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> cookies = parse(exchange.getRequestHeaders().getFirst("Cookie"), ";");
        JSONObject user = AccountServer.get().profile(value(cookies, "Q"), value(cookies, "T"));
        if (user == null) {
            return new JSONObject().put("errno", 401).put("errmsg", "not logged in");
        }
        String qid = user.getString("qid");
        String path = exchange.getRequestURI().getPath();
        if ("/like".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parse(read(exchange.getRequestBody()), "&");
            String state = value(form, "state");
            if (!"1".equals(state) && !"2".equals(state)) {
                return new JSONObject().put("errno", 400).put("errmsg", "bad state");
            }
            Set<String> set = likes.get(qid);
            if (set == null) {
                set = new LinkedHashSet<String>();
                likes.put(qid, set);
            }
            for (String pname : value(form, "pnames").split(",")) {
                if (pname.length() > 0) {
                    if ("1".equals(state)) {
                        set.add(pname);
                    } else {
                        set.remove(pname);
                    }
                }
            }
            return new JSONObject().put("errno", 0).put("errmsg", "");
        } else if ("/likes".equals(path)) {
            JSONArray data = new JSONArray();
            for (String pname : likesOf(qid)) {
                data.put(new JSONObject().put("items", new JSONArray().put(new JSONObject().put("pname", pname))));
            }
            return new JSONObject().put("errno", 0).put("data", data);
        } else if ("/userinfo".equals(path)) {
            JSONObject data = new JSONObject().put("nick_name", user.getString("nickname"))
                    .put("face_url", getBaseUrl() + "/face/" + qid + ".png").put("sex", "").put("birthday", "");
            return new JSONObject().put("errno", 0).put("data", data);
        }
        return new JSONObject().put("errno", 404).put("errmsg", "no such path");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String text, String separator) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null) {
            for (String part : text.split(separator)) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), URLDecoder.decode(part.substring(eq + 1).trim(), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String value(Map<String, String> map, String key) {
        String v = map.get(key);
        return v == null ? "" : v;
    }
}
