// Stand-in for the CRP watch SDK: one scan result.
package com.crrepa.ble.scan.bean;

import com.crrepa.ble.conn.CRPBleDevice;

public class CRPScanDevice {
  private final CRPBleDevice device;
  private final int rssi;

  public CRPScanDevice(CRPBleDevice device, int rssi) { this.device = device; this.rssi = rssi; }

  public CRPBleDevice getDevice() { return device; }

  public int getRssi() { return rssi; }
}
