/*
 * Builds the launcher screen around a WatchEngine and routes the engine's events into views: state
 * as indented JSON, scan results as a device list keyed by address, and notices as toasts. The
 * Send button reads the chosen command and the data field and dispatches them. connect takes the
 * mac field, names starting with "cloud." go to the cloud client without that prefix, and
 * everything else goes to the engine as a command.
 */
package com.dornerex.ai.watch;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The launcher screen: sends the chosen command with its JSON fields to the engine and shows what it reports.
public class WatchActivity extends Activity {

  WatchEngine engine;
  private final Map<String, String> devices = new LinkedHashMap<>();
  private TextView output, devicesView;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_watch);
    output = findViewById(R.id.output); devicesView = findViewById(R.id.devices);
    engine = new WatchEngine(this, this::event);
    requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
    findViewById(R.id.send).setOnClickListener(view -> send());
    engine.emit();
  }

  private void event(String event, JSONObject data) {
    if ("state".equals(event)) {
      try { output.setText(data.toString(2)); } catch (JSONException error) { output.setText(data.toString()); }
    } else if ("scan".equals(event)) {
      // A newer advertisement of the same address replaces its line.
      devices.put(data.optString("mac"), data.optString("name") + "  " + data.optString("mac") + "  " + data.optInt("rssi") + " dBm");
      // The LinkedHashMap keeps each address on the line where it was first seen, even when its
      // text is replaced.
      devicesView.setText(String.join("\n", devices.values()));
    } else if ("notice".equals(event)) toast(data.optString("message"));
  }

  private void send() {
    String name = (String) ((Spinner) findViewById(R.id.command)).getSelectedItem();
    String text = ((EditText) findViewById(R.id.data)).getText().toString().trim();
    // An empty field stands for {}. Text that is not a JSON object parses to null and is refused
    // on the next line.
    JSONObject data = text.isEmpty() ? new JSONObject() : Jsons.parse(text);
    if (data == null) { toast("The data must be a JSON object."); return; }
    try {
      // getString throws when mac is missing, and the catch shows that as a toast, as it does for
      // anything the engine throws. substring(6) drops "cloud.", so "cloud.upload" calls upload.
      // The cloud callback arrives on the worker thread, so it switches to the UI thread; on
      // success it re-emits so the new owner and pending count appear.
      if ("connect".equals(name)) engine.connect(data.getString("mac"));
      else if (name.startsWith("cloud.")) engine.cloud.call(name.substring(6), data, (response, error) -> runOnUiThread(() -> { if (error != null) toast(error.getMessage()); else engine.emit(); }));
      else {
        // A new scan empties the list first, so devices from an earlier scan do not linger.
        if ("scan".equals(name)) { devices.clear(); devicesView.setText(""); }
        engine.command(name, data);
      }
    } catch (Exception error) { toast(error.getMessage()); }
  }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  @Override protected void onDestroy() { engine.close(); super.onDestroy(); }
}
