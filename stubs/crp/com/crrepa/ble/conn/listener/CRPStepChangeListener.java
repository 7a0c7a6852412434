// Stand-in for the CRP watch SDK: step readings.
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPStepInfo;

public interface CRPStepChangeListener {
  void onStepChange(CRPStepInfo info);

  void onPastStepChange(int type, CRPStepInfo info);
}
