// Stand-in for the CRP watch SDK: heart-rate readings.
package com.crrepa.ble.conn.listener;

import com.crrepa.ble.conn.bean.CRPHeartRateInfo;
import com.crrepa.ble.conn.bean.CRPMovementHeartRateInfo;

import java.util.List;

public interface CRPHeartRateChangeListener {
  void onMeasuring(int heartRate);

  void onOnceMeasureComplete(int heartRate);

  void onMeasureComplete(CRPHeartRateInfo info);

  void on24HourMeasureResult(CRPHeartRateInfo info);

  void onMovementMeasureResult(List<CRPMovementHeartRateInfo> results);
}
