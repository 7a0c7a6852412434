/*
 * Keeps watch readings in one SQLite table keyed by device, type and day, with each value stored
 * as JSON text alongside its owner and an uploaded flag. The readers rebuild JSON from it: metrics
 * gives one day's readings by type, daily groups all of a device's days newest first, and pending
 * lists an owner's unsent rows for the cloud. Writing a row for an existing key replaces the old
 * one and resets its uploaded flag to 0.
 */
package com.dornerex.ai.watch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One record per device, type and day; a newer reading of the same day replaces it and waits for upload again.
final class WatchStore extends SQLiteOpenHelper {

  WatchStore(Context context) { super(context.getApplicationContext(), "watch.db", null, 1); }

  @Override public void onCreate(SQLiteDatabase db) {
    // The primary key makes (device, type, day) unique, and that is what lets add replace a row
    // instead of duplicating it.
    db.execSQL("CREATE TABLE records (device TEXT NOT NULL, type TEXT NOT NULL, day TEXT NOT NULL, value TEXT NOT NULL, owner TEXT, uploaded INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (device, type, day))");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  void add(JSONObject device, String type, String day, JSONObject value, String owner) {
    ContentValues row = new ContentValues();
    // uploaded is set to 0 on every write, so a replaced reading is sent again even if the old one
    // had been uploaded.
    row.put("device", device.optString("id")); row.put("type", type); row.put("day", day); row.put("value", value.toString()); row.put("owner", owner); row.put("uploaded", 0);
    // CONFLICT_REPLACE deletes any row with the same key and then inserts this one.
    getWritableDatabase().insertWithOnConflict("records", null, row, SQLiteDatabase.CONFLICT_REPLACE);
  }

  JSONObject metrics(String deviceId, String day) {
    JSONObject metrics = new JSONObject();
    // With no device, the result is an empty object and no query runs.
    if (deviceId == null) return metrics;
    // Each type becomes a key. For example, steps and sleep rows for one day give
    // {"steps":{…},"sleep":{…}}.
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT type, value FROM records WHERE device = ? AND day = ?", new String[] {deviceId, day})) {
      while (cursor.moveToNext()) metrics.put(cursor.getString(0), new JSONObject(cursor.getString(1)));
    } catch (JSONException error) { throw new IllegalStateException(error); }
    return metrics;
  }

  JSONArray daily(String deviceId) {
    JSONArray days = new JSONArray();
    if (deviceId == null) return days;
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT day, type, value FROM records WHERE device = ? ORDER BY day DESC", new String[] {deviceId})) {
      JSONObject day = null;
      while (cursor.moveToNext()) {
        // Rows arrive sorted by their ISO day text, which also sorts by date. A new day object
        // starts only when the day changes, and later rows go into the object already put in the
        // array. For example, (d2,steps), (d2,sleep), (d1,steps) gives
        // [{day:d2,steps,sleep},{day:d1,steps}].
        if (day == null || !day.getString("day").equals(cursor.getString(0))) days.put(day = Jsons.obj("day", cursor.getString(0)));
        day.put(cursor.getString(1), new JSONObject(cursor.getString(2)));
      }
    } catch (JSONException error) { throw new IllegalStateException(error); }
    return days;
  }

  void clear() { getWritableDatabase().delete("records", null, null); }

  // The owner's records that the cloud has not acknowledged yet.
  JSONArray pending(String owner) {
    JSONArray records = new JSONArray();
    // Rows stored with a null owner never equal the argument, so readings saved before sign-in are
    // never listed.
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT device, type, day, value FROM records WHERE owner = ? AND uploaded = 0", new String[] {owner})) {
      while (cursor.moveToNext()) records.put(Jsons.obj("device", cursor.getString(0), "type", cursor.getString(1), "day", cursor.getString(2), "value", new JSONObject(cursor.getString(3))));
    } catch (JSONException error) { throw new IllegalStateException(error); }
    return records;
  }

  // Marks exactly the records that were sent; one replaced since then keeps waiting.
  void uploaded(JSONArray records) {
    SQLiteDatabase db = getWritableDatabase();
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.optJSONObject(i);
      // A row whose key or value no longer matches is simply left as it is, without an error.
      db.execSQL("UPDATE records SET uploaded = 1 WHERE device = ? AND type = ? AND day = ? AND value = ?", new Object[] {record.optString("device"), record.optString("type"), record.optString("day"), record.optJSONObject("value").toString()});
    }
  }
}
