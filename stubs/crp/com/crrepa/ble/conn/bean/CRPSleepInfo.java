// Stand-in for the CRP watch SDK: one night's sleep, in minutes.
package com.crrepa.ble.conn.bean;

public class CRPSleepInfo {
  private final int total, restful, light, sober;

  public CRPSleepInfo(int total, int restful, int light, int sober) { this.total = total; this.restful = restful; this.light = light; this.sober = sober; }

  public int getTotalTime() { return total; }

  public int getRestfulTime() { return restful; }

  public int getLightTime() { return light; }

  public int getSoberTime() { return sober; }
}
