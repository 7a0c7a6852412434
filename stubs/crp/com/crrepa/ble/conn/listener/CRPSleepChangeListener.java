// Stand-in for the CRP watch SDK: sleep readings.
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPSleepInfo;

public interface CRPSleepChangeListener {
  void onSleepChange(CRPSleepInfo info);

  void onPastSleepChange(int type, CRPSleepInfo info);
}
