/*
 * Drives WatchActivity under Robolectric through its own widgets. Each test picks a command in the
 * spinner, types data, clicks Send, then reads the state JSON from the output view or the latest
 * toast. The simulated watch in CRPBleClient.inRange is rebuilt before every test with fixed
 * readings. The main looper is advanced by hand, so the watch's delayed answers, scan end and
 * timeouts happen on demand. Cloud tests start a local CloudServer, point the cloudUrl preference
 * at it, and poll, because cloud answers arrive on a worker thread.
 */
package com.dornerex.ai.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crrepa.ble.CRPBleClient;
import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.conn.bean.CRPPeriodTimeInfo;
import com.crrepa.ble.conn.bean.CRPSleepInfo;
import com.crrepa.ble.conn.bean.CRPStepInfo;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {

  private static final String MAC = "AA:BB:CC:DD:EE:01";
  private ActivityController<WatchActivity> controller;
  private WatchActivity activity;
  private CRPBleDevice watch;
  private CloudServer server;

  @Before public void start() {
    // inRange is static, so it must be cleared first or devices from an earlier test would stay.
    CRPBleClient.inRange.clear();
    CRPBleClient.inRange.add(watch = new CRPBleDevice(MAC, "Band", -60));
    // This device has no name, so the list shows it as "Unnamed BLE device" at -80 dBm.
    CRPBleClient.inRange.add(new CRPBleDevice("AA:BB:CC:DD:EE:02", null, -80));
    // These are the values the connect queries read back. functions holds the supported function
    // codes; narrowing it to 4 alone makes measureSpO2 report no support in
    // readingsOutOfRangeAreNotStored.
    watch.battery = 76; watch.firmware = "FW 2.1"; watch.functions = Arrays.asList(4, 7); watch.goal = 8000; watch.face = 2; watch.dnd = new CRPPeriodTimeInfo(22, 0, 7, 30);
    watch.steps = new CRPStepInfo(5000, 3500, 200); watch.sleep = new CRPSleepInfo(420, 120, 280, 20);
    // Index 0 of pastSteps and pastSleep is yesterday and index 1 the day before, so together with
    // today's readings the daily list has three days.
    watch.pastSteps[0] = new CRPStepInfo(9000, 6000, 350); watch.pastSteps[1] = new CRPStepInfo(7000, 5000, 280);
    watch.pastSleep[0] = new CRPSleepInfo(400, 100, 280, 20); watch.pastSleep[1] = new CRPSleepInfo(380, 90, 270, 20);
    // Bluetooth must be on for scanDevice to return results; commandErrors turns it off to check
    // the refusal.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // setup runs create, start and resume, so the engine exists and the output holds the first
    // state before any test line runs.
    activity = (controller = Robolectric.buildActivity(WatchActivity.class).setup()).get();
  }

  @After public void stop() {
    // Destroying the activity closes the engine; stopping the server frees its port.
    controller.destroy();
    if (server != null) server.stop();
  }

  /**
   * It uses the same widgets a user would, so the activity's own send parses and dispatches
   * exactly as it does on a device.
   */
  private void send(String command, String data) {
    ((Spinner) activity.findViewById(R.id.command)).setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.commands)).indexOf(command));
    ((EditText) activity.findViewById(R.id.data)).setText(data);
    activity.findViewById(R.id.send).performClick();
  }

  private JSONObject state() {
    // Any output that is not JSON fails the test instead of returning null.
    try { return new JSONObject(((TextView) activity.findViewById(R.id.output)).getText().toString()); } catch (Exception error) { throw new AssertionError(error); }
  }

  private JSONObject cloud() { return state().optJSONObject("cloud"); }

  private void signIn(String account) throws Exception {
    server = new CloudServer(0);
    // Port 0 lets the system pick a free port. The preference is written before sign-in because
    // CloudClient reads it on every post.
    activity.getSharedPreferences("boltt-watch", 0).edit().putString("cloudUrl", server.url()).commit();
    send("cloud.signIn", "{\"account\": \"" + account + "\"}");
    // owner turns non-null only after the answer is saved and the callback's emit refreshes the
    // shown state.
    until(() -> !cloud().isNull("owner"));
  }

  /**
   * Moves the main looper's clock forward that many seconds, running every callback due within
   * that span.
   */
  private static void idle(int seconds) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); }

  private static String toast() { return ShadowToast.getTextOfLatestToast(); }

  // Scans, connects and lets the queries and the sync that follows finish.
  private void connect() {
    send("scan", ""); idle(1);
    send("connect", "{\"mac\": \"" + MAC + "\"}"); idle(18);
  }

  // Waits for the cloud's answer on its thread, running the main looper meanwhile.
  private static void until(BooleanSupplier done) throws Exception {
    // At most 200 rounds of 25 ms, about 5 seconds, run before the assertion fails.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue(done.getAsBoolean());
  }

  @Test public void startShowsTheStateAndMistakes() throws Exception {
    assertEquals("Not connected", state().getString("connectionState"));
    assertTrue(state().isNull("device"));
    // Malformed data is refused in the activity before anything reaches the engine.
    send("sync", "{not json");
    assertEquals("The data must be a JSON object.", toast());
    send("connect", "{\"mac\": \"nope\"}");
    assertEquals("Invalid Bluetooth address.", toast());
  }

  @Test public void scanListsWatchesInRangeAndEndsByItself() throws Exception {
    send("scan", "");
    assertTrue(state().getBoolean("scanning"));
    // The stub delivers each result 100 ms after the scan starts, so one second is enough for both
    // lines.
    idle(1);
    // Lines follow the inRange order, and the unnamed device gets the fallback label.
    assertEquals("Band  " + MAC + "  -60 dBm\nUnnamed BLE device  AA:BB:CC:DD:EE:02  -80 dBm", ((TextView) activity.findViewById(R.id.devices)).getText().toString());
    // The scan stops without any stop command once the looper passes its duration.
    idle(10);
    assertFalse(state().getBoolean("scanning"));
  }

  @Test public void connectReadsTheWatchAndSyncs() throws Exception {
    connect();
    JSONObject state = state();
    assertTrue(state.getBoolean("connected"));
    assertEquals(76, state.getInt("battery"));
    assertEquals("FW 2.1", state.getJSONObject("device").getString("firmware"));
    assertEquals(8000, state.getInt("goal"));
    assertEquals(2, state.getInt("face"));
    assertFalse(state.getBoolean("raise"));
    assertEquals("{\"start\":\"22:00\",\"end\":\"07:30\"}", state.getJSONObject("dnd").toString());
    assertEquals(5000, state.getJSONObject("metrics").getJSONObject("steps").getInt("steps"));
    assertEquals(420, state.getJSONObject("metrics").getJSONObject("sleep").getInt("totalMinutes"));
    // There are three days: today from steps and sleep, plus yesterday and the day before from the
    // past arrays. Index 2 is the oldest because daily sorts newest first.
    assertEquals(3, state.getJSONArray("daily").length());
    assertEquals(LocalDate.now().minusDays(2).toString(), state.getJSONArray("daily").getJSONObject(2).getString("day"));
    assertEquals(7000, state.getJSONArray("daily").getJSONObject(2).getJSONObject("steps").getInt("steps"));
    // 90 comes from pastSleep[1] = (380, 90, 270, 20), the day before yesterday.
    assertEquals(90, state.getJSONArray("daily").getJSONObject(2).getJSONObject("sleep").getInt("restfulMinutes"));
  }

  @Test public void storeKeepsOneReadingADayAcrossStartsUntilCleared() throws Exception {
    connect();
    // A second reading for today replaces the stored one instead of adding a day, so daily stays
    // at three.
    watch.steps = new CRPStepInfo(6000, 4200, 240);
    send("sync", ""); idle(11);
    assertEquals(6000, state().getJSONObject("metrics").getJSONObject("steps").getInt("steps"));
    assertEquals(3, state().getJSONArray("daily").length());
    assertEquals(LocalDate.now().toString(), state().getJSONArray("daily").getJSONObject(0).getString("day"));
    // A fresh activity on the same database shows that the device and days were stored, not just
    // held in memory.
    controller.destroy();
    activity = (controller = Robolectric.buildActivity(WatchActivity.class).setup()).get();
    assertEquals(MAC, state().getJSONObject("device").getString("mac"));
    assertEquals(3, state().getJSONArray("daily").length());
    send("clearLocal", "");
    assertTrue(state().isNull("device"));
    assertEquals(0, state().getJSONArray("daily").length());
    assertEquals(0, state().getJSONObject("metrics").length());
    send("connect", "{\"mac\": \"" + MAC + "\"}");
    // After clearLocal, connect is refused until the watch is scanned again.
    assertEquals("Scan and select this watch first.", toast());
  }

  @Test public void settingsReachTheWatchAndComeBack() throws Exception {
    connect();
    // Each setting gets a second or two for the stub's delayed answer before the next command.
    send("face", "{\"index\": 3}"); idle(1);
    send("raise", "{\"enabled\": true}"); idle(1);
    send("goal", "{\"steps\": 12000}"); idle(1);
    send("dnd", "{\"start\": \"23:15\", \"end\": \"06:45\"}"); idle(2);
    send("find", ""); idle(1);
    JSONObject state = state();
    assertEquals(3, state.getInt("face"));
    assertTrue(state.getBoolean("raise"));
    assertEquals(12000, state.getInt("goal"));
    assertEquals("{\"start\":\"23:15\",\"end\":\"06:45\"}", state.getJSONObject("dnd").toString());
    // face and finds are read from the simulated watch itself, showing the commands reached it and
    // not only the displayed state.
    assertEquals(3, watch.face);
    assertEquals(1, watch.finds);
  }

  @Test public void measurementsStoreStopAndTimeOut() throws Exception {
    connect();
    watch.heartRate = 72;
    send("measureHeartRate", "");
    assertEquals("heart rate", state().getString("measurement"));
    // The stub answers a measurement after 3 seconds, so 4 seconds covers it.
    idle(4);
    assertTrue(state().isNull("measurement"));
    assertEquals(72, state().getJSONObject("metrics").getJSONObject("heartRate").getInt("bpm"));
    watch.spo2 = 97;
    send("measureSpO2", "");
    // Stopping before the 3 seconds pass removes the pending result, so no spo2 reading is stored.
    send("stopMeasurement", ""); idle(4);
    assertTrue(state().isNull("measurement"));
    assertFalse(state().getJSONObject("metrics").has("spo2"));
    // 300 bpm is refused, and the earlier 72 stays stored.
    watch.heartRate = 300;
    send("measureHeartRate", ""); idle(4);
    assertEquals("No valid completed heart-rate reading received.", toast());
    // Another 60 seconds later the timeout toast follows the refusal.
    idle(60);
    assertEquals("Measurement timed out. Check model support and watch fit.", toast());
    assertEquals(72, state().getJSONObject("metrics").getJSONObject("heartRate").getInt("bpm"));
  }

  @Test public void readingsOutOfRangeAreNotStored() throws Exception {
    // Both readings are out of range. Today gets no steps, and yesterday's entry, daily index 1,
    // has only 2 keys, day and steps, because its sleep was dropped.
    watch.steps = new CRPStepInfo(-1, 0, 0); watch.pastSleep[0] = new CRPSleepInfo(1500, 0, 0, 0);
    watch.functions = Arrays.asList(4);
    connect();
    assertFalse(state().getJSONObject("metrics").has("steps"));
    assertEquals(2, state().getJSONArray("daily").getJSONObject(1).length());
    send("measureSpO2", "");
    assertEquals("This watch did not report support for that function.", toast());
  }

  @Test public void commandErrors() throws Exception {
    send("find", "");
    assertEquals("Connect a compatible smartwatch first.", toast());
    send("connect", "{\"mac\": \"AA:BB:CC:DD:EE:09\"}");
    assertEquals("Scan and select this watch first.", toast());
    connect();
    send("face", "{\"index\": 4}");
    assertEquals("Only SDK built-in face slots 1–3 are enabled.", toast());
    send("goal", "{\"steps\": 50}");
    assertEquals("Step goal must be between 100 and 100000.", toast());
    send("dnd", "{\"start\": \"22:00\", \"end\": \"22:00\"}");
    assertEquals("Choose valid, different start and end times.", toast());
    send("disconnect", "");
    assertEquals("Disconnected", state().getString("connectionState"));
    // Disconnecting keeps the stored days.
    assertEquals(3, state().getJSONArray("daily").length());
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    send("scan", "");
    assertEquals("Enable phone Bluetooth and retry.", toast());
  }

  @Test public void watchOutOfRangeTimesOut() throws Exception {
    send("scan", ""); idle(1);
    // Removing the watch after the scan leaves connect with no device to reach, so it can only
    // time out.
    CRPBleClient.inRange.remove(watch);
    send("connect", "{\"mac\": \"" + MAC + "\"}");
    assertEquals("Connecting…", state().getString("connectionState"));
    // 26 seconds is long enough to pass the connection timeout.
    idle(26);
    assertTrue(toast().startsWith("Connection timed out."));
    assertEquals("Disconnected", state().getString("connectionState"));
  }

  @Test public void cloudSignInAndUpload() throws Exception {
    signIn("ann@example.com");
    String owner = cloud().getString("owner");
    connect();
    // Six records means steps and sleep for each of the three days, uploaded after the connect's
    // sync.
    until(() -> server.records.get(owner).size() == 6);
    until(() -> cloud().optInt("pending") == 0);
    send("cloud.upload", "");
    // The cloud's calls run in order, so the answer to a blank sign-in comes after the upload's.
    send("cloud.signIn", "{\"account\": \" \"}");
    until(() -> "Cloud error 400: An account is required.".equals(toast()));
    // Still six, because the manual upload had nothing pending to send.
    assertEquals(6, server.records.get(owner).size());
  }

  @Test public void uploadIsDeferredWhileTheCloudIsDown() throws Exception {
    signIn("bob@example.com");
    // With the server stopped, every post fails, so the sync's upload is deferred and its records
    // stay pending.
    server.stop();
    connect();
    until(() -> state().optJSONArray("logs").toString().contains("Cloud upload deferred"));
    // All six records, steps and sleep for three days, are still waiting.
    assertEquals(6, cloud().getInt("pending"));
  }
}
