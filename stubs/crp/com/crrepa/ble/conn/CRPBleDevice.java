// Stand-in for the CRP watch SDK: a simulated watch. Its readings and settings are plain fields that the
// caller sets; the sends of its connection change the settings, so a readback returns what was sent.
package com.crrepa.ble.conn;

import com.crrepa.ble.CRPBleClient;
import com.crrepa.ble.conn.bean.CRPPeriodTimeInfo;
import com.crrepa.ble.conn.bean.CRPSleepInfo;
import com.crrepa.ble.conn.bean.CRPStepInfo;

import java.util.List;

public class CRPBleDevice {
  private final String address, name;
  private CRPBleConnection connection;
  public final int rssi;
  public int battery = 100, heartRate, spo2, goal, face = 1, finds;
  public boolean raise;
  public long time;
  public String firmware;
  public List<Integer> functions;
  public CRPStepInfo steps;
  public CRPSleepInfo sleep;
  /** Index 0 is yesterday, 1 the day before. */
  public final CRPStepInfo[] pastSteps = new CRPStepInfo[2];
  public final CRPSleepInfo[] pastSleep = new CRPSleepInfo[2];
  public CRPPeriodTimeInfo dnd;
  public Object watchFace;

  public CRPBleDevice(String address, String name, int rssi) { this.address = address; this.name = name; this.rssi = rssi; }

  public String getAddress() { return address; }

  public String getName() { return name; }

  /** The link comes up after this returns, as states 1 then 2; a watch out of range never answers. */
  public CRPBleConnection connect() {
    if (connection != null) connection.close();
    connection = new CRPBleConnection(this);
    if (CRPBleClient.inRange.contains(this)) { connection.state(1, 200); connection.state(2, 800); }
    return connection;
  }

  public void disconnect() {
    if (connection == null) return;
    connection.close();
    connection.state(0, 100);
    connection = null;
  }
}
