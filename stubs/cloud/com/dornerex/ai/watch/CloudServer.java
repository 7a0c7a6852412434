// Stand-in for the app's cloud service: a small HTTP server on 127.0.0.1 that the tests start.
// POST /signIn {"account": …} answers the account's owner; POST /upload keeps the owner's records.
package com.dornerex.ai.watch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudServer {

  /** The records received, per owner; an owner signed in has a list. */
  final Map<String, List<JSONObject>> records = new ConcurrentHashMap<>();
  private final HttpServer server;

  CloudServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200; JSONObject answer;
    try {
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      String path = exchange.getRequestURI().getPath();
      if ("/signIn".equals(path)) {
        String account = body.optString("account").trim().toLowerCase();
        if (account.isEmpty()) { status = 400; answer = Jsons.obj("error", "An account is required."); }
        else {
          String owner = "owner-" + Jsons.hash(account).substring(0, 16);
          records.putIfAbsent(owner, new ArrayList<>());
          answer = Jsons.obj("owner", owner);
        }
      } else if ("/upload".equals(path)) {
        List<JSONObject> kept = records.get(body.optString("owner"));
        JSONArray received = body.optJSONArray("records");
        if (kept == null) { status = 401; answer = Jsons.obj("error", "Unknown owner."); }
        else {
          int count = received == null ? 0 : received.length();
          for (int i = 0; i < count; i++) kept.add(received.getJSONObject(i));
          answer = Jsons.obj("uploaded", count);
        }
      } else { status = 404; answer = Jsons.obj("error", "No such call."); }
    } catch (Exception error) { status = 400; answer = Jsons.obj("error", "Bad request: " + error.getMessage()); }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
