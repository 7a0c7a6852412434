package com.dornerex.ai.watch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;

import org.json.JSONException;
import org.json.JSONObject;

final class Jsons {

  private Jsons() {}

  // Text that is no JSON object gives null rather than an exception.
  static JSONObject parse(String text) {
    // Null text also gives null.
    try { return new JSONObject(text); } catch (JSONException | NullPointerException error) { return null; }
  }

  // Keys and values alternate; a null value is kept as JSONObject.NULL so the key still shows.
  static JSONObject obj(Object... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      // An odd count or a key that is not a String throws rather than being skipped.
      for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
    } catch (JSONException error) { throw new IllegalArgumentException(error); }
    return object;
  }

  /**
   * Gives the ISO yyyy-MM-dd form in the device's zone. Its text order is date order, which
   * daily's ORDER BY day depends on.
   */
  static String today() { return LocalDate.now().toString(); }

  static String now() { return Instant.now().toString(); }

  static String hash(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      // %02x keeps leading zeros, so the 32 digest bytes always give 64 hex characters.
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
  }
}
