/*
 * Drives a CRP-based Bluetooth smartwatch link on Android: scanning, connecting, querying
 * settings, syncing health data and running one-shot measurements, with every change reported as a
 * JSON state snapshot through an Events sink. SDK callbacks arrive on arbitrary threads and are
 * re-posted to the main looper, where three counters (generation, scanGeneration,
 * measurementGeneration) let stale callbacks and timers drop themselves after a reconnect, rescan
 * or cancelled measurement. Readings that pass range checks go to WatchStore via record, which
 * also debounces a cloud upload. Callers must scan (or reuse the saved device) before connect, and
 * commands other than scan, stopScan, disconnect and clearLocal need a live link.
 */
package com.dornerex.ai.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;

import com.crrepa.ble.CRPBleClient;
import com.crrepa.ble.conn.CRPBleConnection;
import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPMovementHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPPeriodTimeInfo;
import com.crrepa.ble.conn.bean.CRPSleepInfo;
import com.crrepa.ble.conn.bean.CRPStepInfo;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepChangeListener;
import com.crrepa.ble.scan.bean.CRPScanDevice;
import com.crrepa.ble.scan.callback.CRPScanCallback;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-safe by locking: all mutable fields are meant to be touched on the main looper, which
 * is why every SDK callback body is funnelled through main.post, postFor or later.
 */
final class WatchEngine {

  /**
   * Receives "state" snapshots, "scan" items for each discovered device and "notice" messages
   * meant for the user.
   */
  interface Events { void event(String event, JSONObject data); }

  private final Context context;
  private final Events events;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final SharedPreferences prefs;
  final WatchStore store;
  final CloudClient cloud;
  private CRPBleClient client;
  private CRPBleDevice bleDevice;
  private CRPBleConnection connection;
  private JSONObject device;
  /**
   * Keyed by the MAC string exactly as the SDK reports it, so a device seen twice in one scan
   * keeps only its latest name and RSSI.
   */
  private final Map<String, JSONObject> discovered = new HashMap<>();
  /**
   * Rolling in-memory log included in every snapshot; log trims it to the newest 60 entries.
   */
  private final ArrayList<JSONObject> logs = new ArrayList<>();
  /**
   * Bumped on every connect, disconnect, SDK-reported disconnect and close; work tagged with an
   * older value is silently dropped.
   */
  private int generation = 0;
  /**
   * Bumped by every stopScan, disconnect and close so late scan results and the scan's fallback
   * timer are ignored.
   */
  private int scanGeneration = 0;
  /**
   * Identifies the current measurement so its 60-second timeout does nothing once a result
   * arrived, the user stopped it or the link closed.
   */
  private int measurementGeneration = 0;
  private boolean connected = false;
  private boolean connecting = false;
  private boolean scanning = false;
  private boolean syncing = false;
  private String connectionState = "Not connected";
  private Integer battery = null;
  private String batteryAt = null;
  private Integer face = null;
  private Integer goal = null;
  private Boolean raise = null;
  private JSONObject dnd = null;
  private List<Integer> functions = null;
  private String measurement = null;
  /**
   * Pending upload runnable kept so record can cancel it and restart the delay.
   */
  private Runnable uploadTask;

  /**
   * The salt is created once and committed synchronously so that the device id derived in connect
   * stays stable across restarts; the last connected device is restored from preferences.
   */
  WatchEngine(Context context, Events events) {
    this.context = context.getApplicationContext();
    this.events = events;
    prefs = context.getSharedPreferences("boltt-watch", Context.MODE_PRIVATE);
    if (!prefs.contains("salt")) prefs.edit().putString("salt", UUID.randomUUID().toString()).commit();
    String saved = prefs.getString("device", null);
    device = saved != null ? Jsons.parse(saved) : null;
    store = new WatchStore(context);
    cloud = new CloudClient(context, store);
  }

  /**
   * True from the moment connect starts until a disconnect, including while the SDK is still
   * negotiating.
   */
  boolean activeLink() { return connected || connecting; }

  /**
   * Builds a fresh JSON view of every field; metrics and daily are looked up by the hashed device
   * id, or with null when no device has been saved.
   */
  JSONObject snapshot() {
    JSONArray logArray = new JSONArray();
    for (JSONObject log : logs) logArray.put(log);
    return Jsons.obj(
      "connected", connected,
      "connectionState", connectionState,
      "scanning", scanning,
      "syncing", syncing,
      "device", device,
      "battery", battery,
      "batteryAt", batteryAt,
      "face", face,
      "goal", goal,
      "raise", raise,
      "dnd", dnd,
      "functions", functions != null ? new JSONArray(functions) : null,
      "measurement", measurement,
      "metrics", store.metrics(device != null ? device.optString("id") : null, Jsons.today()),
      "daily", store.daily(device != null ? device.optString("id") : null),
      "logs", logArray,
      "cloud", cloud.state()
    );
  }

  /**
   * Called after nearly every state change, so each call rebuilds the whole snapshot including
   * store lookups.
   */
  void emit() { events.event("state", snapshot()); }

  /**
   * Oldest entries are removed first, so after 61 messages the first one is gone.
   */
  void log(String message) {
    logs.add(Jsons.obj("at", Jsons.now(), "message", message));
    while (logs.size() > 60) logs.remove(0);
  }

  /**
   * Logs, raises a user-visible notice and then pushes a fresh state, in that order.
   */
  void notice(String message) { log(message); events.event("notice", Jsons.obj("message", message)); emit(); }

  /**
   * Guard run before any SDK use: it refuses devices whose memory page size exceeds 4096 bytes,
   * creates the client lazily once, and fails if the client is missing or Bluetooth is off.
   */
  private void initializeSdk() throws Exception {
    final long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
    if (pageSize > 4096L) {
      throw new IOException("This phone uses 16 KB memory pages. Request an updated CRP SDK from the ODM before testing on this phone.");
    }
    if (client == null) client = CRPBleClient.create(context);
    if (client == null || !client.isBluetoothEnable()) throw new IOException("Enable phone Bluetooth and retry.");
  }

  /**
   * Both flags are checked because connected can briefly be true while connection has been cleared
   * elsewhere.
   */
  private void requireConnected() throws IOException {
    if (!connected || connection == null) throw new IOException("Connect a compatible smartwatch first.");
  }

  // Runs the work on the main thread only while the link of this generation is still connected.
  private void postFor(int gen, Runnable work) {
    // RuntimeException and LinkageError from SDK objects are turned into notices so a bad callback
    // cannot crash the main looper.
    main.post(() -> {
      if (gen != generation || !connected) return;
      try {
        work.run();
      } catch (RuntimeException | LinkageError error) {
        notice("SDK callback could not be processed: " + error.getClass().getSimpleName());
      }
    });
  }

  /**
   * Same stale-generation and connected guard as postFor, applied after a delay; a queued step
   * therefore never reaches the SDK once the link drops or is replaced.
   */
  private void later(int delay, int gen, Runnable work) {
    main.postDelayed(() -> {
      if (gen != generation || !connected) return;
      try { work.run(); } catch (RuntimeException | LinkageError error) {
        notice("SDK request failed: " + error.getClass().getSimpleName());
      }
    }, delay);
  }

  /**
   * Each scan restarts from empty: stopScan invalidates the previous scan's callbacks before the
   * new token is taken.
   */
  void scan() throws Exception {
    initializeSdk();
    stopScan();
    discovered.clear();
    final int gen = ++scanGeneration;
    // The SDK's own scan limit is 10 s; scanning becomes true only if the SDK accepted the
    // request.
    scanning = client.scanDevice(new CRPScanCallback() {
      @Override public void onScanning(final CRPScanDevice result) {
        main.post(() -> {
          // Results that arrive after stopScan or from an older scan are discarded by the scanning
          // flag and the captured token.
          if (!scanning || gen != scanGeneration || result == null || result.getDevice() == null) return;
          try {
            String mac = result.getDevice().getAddress();
            String name = result.getDevice().getName();
            JSONObject item = Jsons.obj("mac", mac, "name", name != null && !name.trim().isEmpty() ? name : "Unnamed BLE device", "rssi", result.getRssi());
            // Putting by MAC replaces an earlier sighting of the same device rather than adding a
            // duplicate.
            discovered.put(mac, item);
            events.event("scan", item);
          } catch (SecurityException permissionError) {
            notice("Bluetooth permission was revoked. Grant Nearby devices access and retry.");
          }
        });
      }
      @Override public void onScanComplete(final List<CRPScanDevice> results) {
        main.post(() -> {
          // Completion only checks the token, so a scan cancelled by stopScan never logs a
          // completion.
          if (gen != scanGeneration) return;
          scanning = false;
          log("Scan completed: " + discovered.size() + " BLE devices discovered; compatibility unverified.");
          emit();
        });
      }
    }, 10_000L);
    if (!scanning) throw new IOException("The SDK could not start scanning. Check Bluetooth and permissions.");
    log("Actual CRP BLE scan started.");
    emit();
    // Fallback after 12 s in case the SDK never reports completion; it stops only if this same
    // scan is still running.
    main.postDelayed(() -> { if (gen == scanGeneration && scanning) { stopScan(); log("Scan timeout reached."); emit(); } }, 12_000L);
  }

  /**
   * Safe to call with no client or no scan in progress; cancelScan errors are swallowed and a
   * state is always emitted.
   */
  void stopScan() {
    scanGeneration++; scanning = false;
    if (client != null) { try { client.cancelScan(); } catch (RuntimeException ignored) {} }
    emit();
  }

  /**
   * Connects to one MAC, resetting all watch-reported fields so nothing from the previous watch is
   * shown as current.
   */
  void connect(String mac) throws Exception {
    // Accepts exactly six colon-separated hex pairs in either case, for example aa:BB:cc:01:02:03;
    // dashes or missing pairs are rejected.
    if (mac == null || !mac.matches("(?i)^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")) throw new IOException("Invalid Bluetooth address.");
    // The MAC must come from the current scan results or match the saved device, so a remembered
    // watch can be reconnected without rescanning.
    if (!discovered.containsKey(mac) && (device == null || !mac.equals(device.optString("mac")))) throw new IOException("Scan and select this watch first.");
    initializeSdk();
    stopScan();
    // Taking the new generation before disconnecting the old device makes the old link's state
    // callbacks, which carry the old token, fall through.
    final int gen = ++generation;
    if (bleDevice != null) { try { bleDevice.disconnect(); } catch (RuntimeException ignored) {} }
    connected = false; connecting = true; connectionState = "Connecting…"; battery = null; batteryAt = null;
    functions = null; raise = null; goal = null; face = null; dnd = null; measurement = null; syncing = false;
    JSONObject source = discovered.containsKey(mac) ? discovered.get(mac) : device;
    String name = source != null ? source.optString("name", "Smartwatch") : "Smartwatch";
    if (name.length() > 100) name = name.substring(0, 100);
    // The id hashes the salt, a pipe and the upper-cased MAC, so aa:bb:cc:dd:ee:ff and
    // AA:BB:CC:DD:EE:FF give the same id while the MAC itself is stored as typed.
    device = Jsons.obj("id", Jsons.hash(prefs.getString("salt", "") + "|" + mac.toUpperCase(Locale.ROOT)), "mac", mac, "name", name, "firmware", null, "sdkVersion", "1.4.2");
    prefs.edit().putString("device", device.toString()).commit();
    log("Connection requested; waiting for the SDK connection event.");
    emit();
    try {
      bleDevice = client.getBleDevice(mac);
      if (bleDevice == null) throw new IOException("SDK could not create the BLE device.");
      connection = bleDevice.connect();
      if (connection == null) throw new IOException("SDK returned no connection handle.");
      installListeners(gen);
      // Listeners are installed before the state listener so data callbacks are ready once state 2
      // arrives.
      connection.setConnectionStateListener(newState -> main.post(() -> {
        if (gen != generation) return;
        // State 2 is treated as connected and starts the query sequence, 1 as connecting, 0 as
        // disconnected (which also bumps generation to cancel queued work), and any other value as
        // disconnecting.
        if (newState == 2) { connected = true; connecting = false; connectionState = "Connected · SDK link"; log("SDK reports connected. Feature support still depends on watch responses."); emit(); queryDevice(gen); }
        else if (newState == 1) { connecting = true; connectionState = "Connecting…"; emit(); }
        else if (newState == 0) { generation++; connected = false; connecting = false; syncing = false; measurement = null; connectionState = "Disconnected"; connection = null; log("SDK disconnected. Reconnect manually after checking the watch."); emit(); }
        else { connectionState = "Disconnecting…"; emit(); }
      }));
      // Uses a raw postDelayed instead of later because later would drop the task while connected
      // is still false, which is exactly the case this 25-second timeout must catch.
      main.postDelayed(() -> { if (gen == generation && !connected) { disconnect(); notice("Connection timed out. Close Da Fit, wake the watch and verify its CRP compatibility."); } }, 25_000L);
    } catch (Exception | LinkageError error) {
      disconnect();
      throw new IOException("SDK connection failed: " + error.getClass().getSimpleName() + ". " + error.getMessage(), error);
    }
  }

  // Staggers the initial queries so the watch is not flooded with requests.
  private void queryDevice(int gen) {
    // Starts 300 ms after connecting and spaces each query about 700 ms apart; all are gated by
    // the captured generation.
    later(300, gen, () -> connection.syncTime());
    later(1_000, gen, () -> connection.queryDeviceBattery());
    later(1_700, gen, () -> connection.queryFrimwareVersion(version -> postFor(gen, () -> {
      try { device.put("firmware", version == null ? JSONObject.NULL : version.length() > 100 ? version.substring(0, 100) : version); } catch (JSONException ignored) {}
      prefs.edit().putString("device", device.toString()).commit(); log("Firmware version received."); emit();
    })));
    later(2_400, gen, () -> connection.queryDeviceSupportFunction(info -> postFor(gen, () -> { if (info != null) { functions = info.getFunctionList(); log("Watch feature-list response received."); emit(); } })));
    later(3_100, gen, () -> connection.queryQuickView(enabled -> postFor(gen, () -> { raise = enabled; emit(); })));
    later(3_800, gen, () -> connection.queryGoalStep(value -> postFor(gen, () -> { goal = value > 0 ? value : null; emit(); })));
    later(4_500, gen, () -> connection.queryDisplayWatchFace(value -> postFor(gen, () -> { face = value; emit(); })));
    later(5_200, gen, () -> connection.queryDoNotDistrubTime((type, info) -> postFor(gen, () -> {
      if (type == 1 && info != null) { dnd = Jsons.obj("start", String.format(Locale.ROOT, "%02d:%02d", info.getStartHour(), info.getStartMinute()), "end", String.format(Locale.ROOT, "%02d:%02d", info.getEndHour(), info.getEndMinute())); emit(); }
    })));
    later(5_900, gen, () -> connection.querySupportWatchFace(info -> postFor(gen, () -> { log(info == null ? "Watch-face capabilities not returned." : "Custom watch-face capability response received. Downloads remain locked."); emit(); })));
    // Ends with a full sync at 6.8 s; a refusal such as an active measurement becomes a notice
    // instead of propagating.
    later(6_800, gen, () -> { try { sync(); } catch (Exception error) { notice(error.getMessage()); } });
  }

  /**
   * Every listener wraps its work in postFor with the connect-time generation, so a replaced
   * connection's callbacks have no effect.
   */
  private void installListeners(int gen) {
    connection.setDeviceBatteryListener(level -> postFor(gen, () -> {
      // Only 0 to 100 is shown as a percentage and timestamped; anything else keeps the previous
      // battery value.
      if (level >= 0 && level <= 100) { battery = level; batteryAt = Jsons.now(); log("Battery callback received."); emit(); } else notice("Battery callback outside 0–100; not displayed as a percentage.");
    }));
    connection.setStepChangeListener(new CRPStepChangeListener() {
      @Override public void onStepChange(final CRPStepInfo info) { postFor(gen, () -> step(info, Jsons.today())); }
      @Override public void onPastStepChange(final int type, final CRPStepInfo info) {
        postFor(gen, () -> {
          // Past-step type 1 is filed under yesterday and type 2 under the day before, matching
          // the syncPastStep requests in sync; other types are not stored.
          if (type == 1) step(info, LocalDate.now().minusDays(1).toString());
          else if (type == 2) step(info, LocalDate.now().minusDays(2).toString());
          else { log("Unknown past-step time type; record not assigned to a guessed date."); emit(); }
        });
      }
    });
    connection.setSleepChangeListener(new CRPSleepChangeListener() {
      @Override public void onSleepChange(final CRPSleepInfo info) { postFor(gen, () -> sleep(info, Jsons.today())); }
      @Override public void onPastSleepChange(final int type, final CRPSleepInfo info) {
        postFor(gen, () -> {
          // Past-sleep types 3 and 4 map to one and two days ago, matching syncPastSleep in sync.
          if (type == 3) sleep(info, LocalDate.now().minusDays(1).toString());
          else if (type == 4) sleep(info, LocalDate.now().minusDays(2).toString());
          else { log("Unknown past-sleep time type; record not assigned to a guessed date."); emit(); }
        });
      }
    });
    connection.setHeartRateChangeListener(new CRPHeartRateChangeListener() {
      @Override public void onMeasuring(final int heartRate) { }
      @Override public void onOnceMeasureComplete(final int heartRate) {
        postFor(gen, () -> {
          // Readings outside 20 to 250 bpm are reported as invalid and do not end the measurement,
          // so its timeout can still fire.
          if (heartRate >= 20 && heartRate <= 250) {
            record("heartRate", Jsons.today(), Jsons.obj("bpm", heartRate));
            // Bumping measurementGeneration here disarms the pending 60-second timeout for this
            // measurement.
            if ("heart rate".equals(measurement)) { measurement = null; measurementGeneration++; }
            emit();
          } else notice("No valid completed heart-rate reading received.");
        });
      }
      @Override public void onMeasureComplete(final CRPHeartRateInfo info) { postFor(gen, () -> { log("Dynamic heart-rate history returned; timestamp reconstruction is not enabled in V1."); emit(); }); }
      @Override public void on24HourMeasureResult(CRPHeartRateInfo info) { }
      @Override public void onMovementMeasureResult(List<CRPMovementHeartRateInfo> results) { }
    });
    connection.setBloodOxygenChangeListener(value -> postFor(gen, () -> {
      if (value > 0 && value <= 100) {
        record("spo2", Jsons.today(), Jsons.obj("percent", value));
        if ("SpO2".equals(measurement)) { measurement = null; measurementGeneration++; }
        emit();
      } else notice("No valid SpO2 callback received.");
    }));
  }

  private void step(CRPStepInfo info, String day) {
    // Rejects null info and values outside fixed bounds (steps and distance 0 to 1,000,000,
    // calories 0 to 100,000) before anything is stored.
    if (info == null || info.getSteps() < 0 || info.getSteps() > 1_000_000 || info.getDistance() < 0 || info.getDistance() > 1_000_000 || info.getCalories() < 0 || info.getCalories() > 100_000) { notice("Invalid step callback ignored."); return; }
    record("steps", day, Jsons.obj("steps", info.getSteps(), "distanceM", info.getDistance(), "caloriesKcal", info.getCalories()));
  }

  private void sleep(CRPSleepInfo info, String day) {
    if (info == null) return;
    // Each sleep duration must fit in one day of minutes, 0 to 1440; a null info is dropped
    // without a notice.
    if (Stream.of(info.getTotalTime(), info.getRestfulTime(), info.getLightTime(), info.getSoberTime()).anyMatch(value -> value < 0 || value > 1440)) { notice("Invalid sleep callback ignored."); return; }
    record("sleep", day, Jsons.obj("totalMinutes", info.getTotalTime(), "restfulMinutes", info.getRestfulTime(), "lightMinutes", info.getLightTime(), "awakeMinutes", info.getSoberTime()));
  }

  /**
   * Ignored when no device is saved; otherwise the value is tagged with the device and the current
   * cloud owner.
   */
  private void record(String type, String day, JSONObject value) {
    if (device == null) return;
    store.add(device, type, day, value, cloud.owner());
    log(type + " callback stored for " + day + ".");
    emit();
    if (cloud.owner() != null) {
      // Debounces uploads so a burst of callbacks triggers a single cloud call.
      if (uploadTask != null) main.removeCallbacks(uploadTask);
      // The upload runs on the main looper and its result is posted back to it; it is not tied to
      // the link generation, so it can still fire after a disconnect.
      uploadTask = () -> cloud.call("upload", new JSONObject(), (response, error) -> main.post(() -> {
        if (error != null) log("Cloud upload deferred: " + error.getMessage()); else if (response.optInt("uploaded") > 0) log("Cloud acknowledged " + response.optInt("uploaded") + " records.");
        emit();
      }));
      // Each new record within 4 s cancels the previous task, so five records 1 s apart yield one
      // upload about 4 s after the last.
      main.postDelayed(uploadTask, 4000L);
    }
  }

  /**
   * Refused while another sync or a measurement is active, since both would compete for the watch.
   */
  void sync() throws Exception {
    requireConnected();
    if (syncing) throw new IOException("A sync request is already in progress.");
    if (measurement != null) throw new IOException("Finish or stop the current measurement before syncing.");
    // The generation is captured once so every queued step stops together if the link changes.
    syncing = true; int gen = generation; log("Sync commands queued; no success is assumed until callbacks arrive."); emit();
    later(0, gen, () -> connection.syncTime()); later(750, gen, () -> connection.queryDeviceBattery()); later(1_500, gen, () -> connection.syncStep()); later(2_300, gen, () -> connection.syncSleep());
    later(3_100, gen, () -> connection.syncPastStep((byte) 1)); later(3_900, gen, () -> connection.syncPastStep((byte) 2)); later(4_700, gen, () -> connection.syncPastSleep((byte) 3)); later(5_500, gen, () -> connection.syncPastSleep((byte) 4));
    // Clearing syncing is itself gated; if the link drops first, disconnect or the state-0 handler
    // has already reset it.
    later(10_000, gen, () -> { syncing = false; log("Sync request window finished. Only received fields were stored; missing data remains unknown."); emit(); });
  }

  /**
   * Dispatches a named UI command; the first four branches work without a connection, everything
   * after requireConnected needs a live link.
   */
  JSONObject command(String name, JSONObject data) throws Exception {
    if ("scan".equals(name)) { scan(); return Jsons.obj("requested", true); }
    if ("stopScan".equals(name)) { stopScan(); return Jsons.obj("stopped", true); }
    if ("disconnect".equals(name)) { disconnect(); return Jsons.obj("disconnected", true); }
    if ("clearLocal".equals(name)) { disconnect(); store.clear(); device = null; prefs.edit().remove("device").commit(); battery = null; batteryAt = null; logs.clear(); emit(); return Jsons.obj("cleared", true); }
    // The generation captured here ties each readback query to the link on which the command was
    // sent.
    requireConnected(); int gen = generation;
    switch (name) {
      case "sync": sync(); break;
      case "find": connection.findDevice(); break;
      case "face": {
        // Only slots 1 to 3 are accepted; the face is read back after 900 ms and the snapshot
        // shows the watch's answer, not the requested value.
        int index = data.getInt("index"); if (index < 1 || index > 3) throw new IOException("Only SDK built-in face slots 1–3 are enabled.");
        connection.sendDisplayWatchFace((byte) index); later(900, gen, () -> connection.queryDisplayWatchFace(value -> postFor(gen, () -> { face = value; log("Built-in dial slot readback: " + value); emit(); }))); break;
      }
      case "raise": connection.sendQuickView(data.getBoolean("enabled")); later(900, gen, () -> connection.queryQuickView(value -> postFor(gen, () -> { raise = value; log("Raise-to-wake readback received."); emit(); }))); break;
      case "goal": {
        int steps = data.getInt("steps"); if (steps < 100 || steps > 100_000) throw new IOException("Step goal must be between 100 and 100000."); connection.sendGoalSteps(steps); later(900, gen, () -> connection.queryGoalStep(value -> postFor(gen, () -> { goal = value; log("Step-goal readback received."); emit(); }))); break;
      }
      case "dnd": {
        String start = data.getString("start"), end = data.getString("end");
        // Both times must be HH:MM between 00:00 and 23:59 and differ; an overnight window such as
        // 22:30 to 07:00 passes.
        if (!start.matches("^([01][0-9]|2[0-3]):[0-5][0-9]$") || !end.matches("^([01][0-9]|2[0-3]):[0-5][0-9]$") || start.equals(end)) throw new IOException("Choose valid, different start and end times.");
        // Hours and minutes are cut by position, so 22:30 becomes hour 22 and minute 30.
        connection.sendDoNotDistrubTime(new CRPPeriodTimeInfo(Integer.parseInt(start.substring(0, 2)), Integer.parseInt(start.substring(3)), Integer.parseInt(end.substring(0, 2)), Integer.parseInt(end.substring(3))));
        later(1_000, gen, () -> connection.queryDoNotDistrubTime((type, info) -> postFor(gen, () -> { if (info != null && type == 1) { dnd = Jsons.obj("start", String.format(Locale.ROOT, "%02d:%02d", info.getStartHour(), info.getStartMinute()), "end", String.format(Locale.ROOT, "%02d:%02d", info.getEndHour(), info.getEndMinute())); emit(); } }))); break;
      }
      case "measureHeartRate": case "measureSpO2": {
        if (syncing) throw new IOException("Let the current sync request finish first."); if (measurement != null) throw new IOException("A measurement is already active.");
        // The code treats feature id 4 as the heart-rate entry and 7 as the SpO2 entry of the
        // reported function list.
        boolean heart = "measureHeartRate".equals(name); int featureId = heart ? 4 : 7;
        // When the watch has not yet returned its function list, the measurement is attempted
        // anyway.
        if (functions != null && !functions.contains(featureId)) throw new IOException("This watch did not report support for that function.");
        if (heart) connection.startMeasureOnceHeartRate(); else connection.startMeasureBloodOxygen(); measurement = heart ? "heart rate" : "SpO2"; String active = measurement; int measurementId = ++measurementGeneration; log("Requested " + measurement + " measurement; waiting for watch result."); emit();
        // The timeout acts only if this exact measurement id and kind are still active, so a
        // finished or restarted measurement is left alone.
        later(60_000, gen, () -> { if (measurementId == measurementGeneration && active.equals(measurement)) { stopMeasurement(); notice("Measurement timed out. Check model support and watch fit."); } }); break;
      }
      case "stopMeasurement": stopMeasurement(); break;
      default: throw new IOException("Unknown or disabled watch command.");
    }
    return Jsons.obj("requested", true);
  }

  /**
   * Invalidates any timeout first, then asks the SDK to stop whichever kind is active; with no
   * connection it still clears the local state.
   */
  private void stopMeasurement() {
    measurementGeneration++;
    if (connection != null) { if ("heart rate".equals(measurement)) connection.stopMeasureOnceHeartRate(); if ("SpO2".equals(measurement)) connection.stopMeasureBloodOxygen(); }
    measurement = null; emit();
  }

  /**
   * Tears down everything in order: stops an active measurement while the link is still up,
   * cancels scanning, invalidates all generations, then releases the SDK device.
   */
  void disconnect() {
    try { if (connection != null && connected) { if ("heart rate".equals(measurement)) connection.stopMeasureOnceHeartRate(); if ("SpO2".equals(measurement)) connection.stopMeasureBloodOxygen(); } } catch (RuntimeException ignored) {}
    scanGeneration++; scanning = false; measurementGeneration++;
    if (client != null) { try { client.cancelScan(); } catch (RuntimeException ignored) {} }
    // Generation is bumped before bleDevice.disconnect so the SDK's resulting state callbacks are
    // ignored.
    generation++; connected = false; connecting = false; syncing = false; measurement = null; connectionState = "Disconnected";
    if (bleDevice != null) { try { bleDevice.disconnect(); } catch (RuntimeException ignored) {} }
    connection = null; bleDevice = null; log("Link closed. Local records retained."); emit();
  }

  void close() {
    // Clears every pending main-thread task, including the debounced upload and all timeouts,
    // before releasing the SDK and cloud client; the connected flags are left as they were.
    generation++; scanGeneration++; main.removeCallbacksAndMessages(null);
    if (client != null) { try { client.cancelScan(); } catch (RuntimeException ignored) {} }
    if (bleDevice != null) { try { bleDevice.disconnect(); } catch (RuntimeException ignored) {} }
    cloud.close();
  }
}
