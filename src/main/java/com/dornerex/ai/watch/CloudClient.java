/*
 * Sends named calls to the cloud as JSON over HTTP POST and keeps the owner id the cloud hands
 * back. Every call runs on one single-thread executor, so calls finish in the order they were
 * made, and the callback gets either the parsed answer or the error. An upload ignores the data it
 * is given. It sends the stored owner's pending records from WatchStore instead, then marks only
 * those records. The owner and an optional cloudUrl override share one preferences file, and the
 * URL falls back to the cloud_url resource.
 */
package com.dornerex.ai.watch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Talks to the cloud at the cloudUrl setting, one call at a time on a background thread.
final class CloudClient {

  private final SharedPreferences prefs;
  private final WatchStore store;
  private final String defaultUrl;
  /**
   * With a single thread, a second call waits until the first has posted, saved and called back.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  CloudClient(Context context, WatchStore store) {
    prefs = context.getSharedPreferences("boltt-watch", Context.MODE_PRIVATE);
    this.store = store;
    defaultUrl = context.getString(R.string.cloud_url);
  }

  String owner() { return prefs.getString("owner", null); }

  JSONObject state() {
    String owner = owner();
    // With no owner stored, pending is reported as 0 and the store is not queried.
    return Jsons.obj("owner", owner, "pending", owner == null ? 0 : store.pending(owner).length());
  }

  // The callback gets the answer, or the error, on the background thread.
  void call(String name, JSONObject data, BiConsumer<JSONObject, Exception> callback) {
    worker.execute(() -> {
      try {
        // An upload sends the owner's pending records, and marks exactly those once acknowledged.
        String owner = owner();
        boolean upload = "upload".equals(name);
        // This check runs on the worker thread, so its message reaches the caller through the
        // callback, just like a network error.
        if (upload && owner == null) throw new IOException("Sign in to the cloud first.");
        JSONArray records = upload ? store.pending(owner) : null;
        JSONObject response = post(name, upload ? Jsons.obj("owner", owner, "records", records) : data);
        // This is reached only when post returned a success status with JSON. Any exception skips
        // it and leaves the records pending for the next try.
        if (records != null) store.uploaded(records);
        // commit writes synchronously here, so owner() already returns the new value by the time
        // the callback runs.
        if (response.has("owner")) prefs.edit().putString("owner", response.getString("owner")).commit();
        callback.accept(response, null);
      } catch (Exception error) {
        callback.accept(null, error);
      }
    });
  }

  private JSONObject post(String name, JSONObject data) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(prefs.getString("cloudUrl", defaultUrl) + "/" + name).openConnection();
    try {
      http.setConnectTimeout(10_000); http.setReadTimeout(20_000); http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = http.getOutputStream()) { out.write(data.toString().getBytes(StandardCharsets.UTF_8)); }
      int status = http.getResponseCode();
      // A status of 400 or more reads the error stream, which can be null. read then gives an
      // empty string, and parse turns that into null.
      String body = read(status < 400 ? http.getInputStream() : http.getErrorStream());
      JSONObject response = Jsons.parse(body);
      // The message uses the answer's error field, or the raw body when it is not JSON or lacks
      // that field. For example, 400 with {"error":"An account is required."} becomes "Cloud error
      // 400: An account is required.".
      if (status >= 400) throw new IOException("Cloud error " + status + ": " + (response != null ? response.optString("error", body) : body));
      if (response == null) throw new IOException("Cloud answer is not JSON.");
      return response;
    } finally { http.disconnect(); }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
      // The loop stops at the end of the stream, when read returns -1.
      for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
      return out.toString("UTF-8");
    }
  }

  void close() { worker.shutdownNow(); }
}
