/*
 * Stand-in for the store's list server, which answers the home and game lists' page requests
 * (PagedJsonLoader, PageRequest) with template pages. It runs on 127.0.0.1 and answers any path:
 * the request's "page" parameter N picks the file page<N>.json of its folder (page 1 when absent);
 * a page with no file answers {"errno":"-1"}. The app finds it through the list URL setting
 * (CardListFragment.LIST_URL_KEY), for example http://127.0.0.1:8090/list?s=1.
 * Run: java com.game.store.standin.ListPageServer <folder> <port>   (stubs/list-pages holds two pages)
 */
package com.game.store.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListPageServer {
    private static final Pattern PAGE = Pattern.compile("(?:^|&)page=(\\d+)");

    private final HttpServer server;
    private final File folder;

    public ListPageServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher m = PAGE.matcher(query == null ? "" : query);
        File page = new File(folder, "page" + (m.find() ? m.group(1) : "1") + ".json");
        byte[] body = page.isFile() ? Files.readAllBytes(page.toPath())
                : "{\"errno\":\"-1\",\"errmsg\":\"no such page\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ListPageServer server = new ListPageServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("list pages of " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/list?s=1");
    }
}
