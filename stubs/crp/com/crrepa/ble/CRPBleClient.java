// Stand-in for the CRP watch SDK: no registry serves it and no watch is here, so this simulates one.
package com.crrepa.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.scan.bean.CRPScanDevice;
import com.crrepa.ble.scan.callback.CRPScanCallback;

import java.util.ArrayList;
import java.util.List;

public class CRPBleClient {

  /** The simulated watches in range; a test or a try fills it. */
  public static final List<CRPBleDevice> inRange = new ArrayList<>();

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Object scanToken = new Object();

  private CRPBleClient(Context context) { this.context = context; }

  public static CRPBleClient create(Context context) { return new CRPBleClient(context.getApplicationContext()); }

  public boolean isBluetoothEnable() {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
  }

  public boolean scanDevice(CRPScanCallback callback, long millis) {
    if (!isBluetoothEnable()) return false;
    List<CRPScanDevice> results = new ArrayList<>();
    for (CRPBleDevice device : inRange) {
      CRPScanDevice result = new CRPScanDevice(device, device.rssi);
      results.add(result);
      main.postAtTime(() -> callback.onScanning(result), scanToken, SystemClock.uptimeMillis() + 100);
    }
    main.postAtTime(() -> callback.onScanComplete(results), scanToken, SystemClock.uptimeMillis() + millis);
    return true;
  }

  public void cancelScan() { main.removeCallbacksAndMessages(scanToken); }

  public CRPBleDevice getBleDevice(String address) {
    for (CRPBleDevice device : inRange) if (device.getAddress().equalsIgnoreCase(address)) return device;
    return new CRPBleDevice(address, null, 0);
  }
}
