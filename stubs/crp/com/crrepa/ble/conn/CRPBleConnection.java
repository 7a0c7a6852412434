// Stand-in for the CRP watch SDK: the link to a simulated watch. Every answer arrives through the main
// looper a little later, as a watch's would; closing the link drops what is still pending.
package com.crrepa.ble.conn;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.crrepa.ble.conn.bean.CRPFunctionInfo;
import com.crrepa.ble.conn.bean.CRPPeriodTimeInfo;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepChangeListener;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class CRPBleConnection {
  private static final long ANSWER = 50, MEASURE = 3_000;
  private final CRPBleDevice watch;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Object measuring = new Object();
  boolean linked;
  private IntConsumer stateListener, batteryListener, bloodOxygenListener;
  private CRPStepChangeListener stepListener;
  private CRPSleepChangeListener sleepListener;
  private CRPHeartRateChangeListener heartRateListener;

  CRPBleConnection(CRPBleDevice watch) { this.watch = watch; }

  void state(int state, long delay) {
    main.postDelayed(() -> { linked = state == 2; if (stateListener != null) stateListener.accept(state); }, delay);
  }

  void close() { linked = false; main.removeCallbacksAndMessages(null); }

  private void answer(Runnable work) { main.postDelayed(() -> { if (linked) work.run(); }, ANSWER); }

  public void setConnectionStateListener(IntConsumer listener) { stateListener = listener; }

  public void setDeviceBatteryListener(IntConsumer listener) { batteryListener = listener; }

  public void setStepChangeListener(CRPStepChangeListener listener) { stepListener = listener; }

  public void setSleepChangeListener(CRPSleepChangeListener listener) { sleepListener = listener; }

  public void setHeartRateChangeListener(CRPHeartRateChangeListener listener) { heartRateListener = listener; }

  public void setBloodOxygenChangeListener(IntConsumer listener) { bloodOxygenListener = listener; }

  public void syncTime() { answer(() -> watch.time = System.currentTimeMillis()); }

  public void queryDeviceBattery() { answer(() -> { if (batteryListener != null) batteryListener.accept(watch.battery); }); }

  public void queryFrimwareVersion(Consumer<String> callback) { answer(() -> callback.accept(watch.firmware)); }

  public void queryDeviceSupportFunction(Consumer<CRPFunctionInfo> callback) { answer(() -> callback.accept(watch.functions == null ? null : new CRPFunctionInfo(watch.functions))); }

  public void querySupportWatchFace(Consumer<Object> callback) { answer(() -> callback.accept(watch.watchFace)); }

  public void queryQuickView(Consumer<Boolean> callback) { answer(() -> callback.accept(watch.raise)); }

  public void queryGoalStep(IntConsumer callback) { answer(() -> callback.accept(watch.goal)); }

  public void queryDisplayWatchFace(IntConsumer callback) { answer(() -> callback.accept(watch.face)); }

  public void queryDoNotDistrubTime(BiConsumer<Integer, CRPPeriodTimeInfo> callback) { answer(() -> callback.accept(1, watch.dnd)); }

  public void sendQuickView(boolean enabled) { answer(() -> watch.raise = enabled); }

  public void sendGoalSteps(int steps) { answer(() -> watch.goal = steps); }

  public void sendDisplayWatchFace(byte slot) { answer(() -> watch.face = slot); }

  public void sendDoNotDistrubTime(CRPPeriodTimeInfo window) { answer(() -> watch.dnd = window); }

  public void findDevice() { answer(() -> watch.finds++); }

  public void syncStep() { answer(() -> { if (stepListener != null && watch.steps != null) stepListener.onStepChange(watch.steps); }); }

  public void syncSleep() { answer(() -> { if (sleepListener != null && watch.sleep != null) sleepListener.onSleepChange(watch.sleep); }); }

  /** Type 1 is yesterday and 2 the day before. */
  public void syncPastStep(byte type) { answer(() -> { if (stepListener != null && watch.pastSteps[type - 1] != null) stepListener.onPastStepChange(type, watch.pastSteps[type - 1]); }); }

  /** Type 3 is yesterday and 4 the day before. */
  public void syncPastSleep(byte type) { answer(() -> { if (sleepListener != null && watch.pastSleep[type - 3] != null) sleepListener.onPastSleepChange(type, watch.pastSleep[type - 3]); }); }

  public void startMeasureOnceHeartRate() { measure(() -> { if (heartRateListener != null) heartRateListener.onOnceMeasureComplete(watch.heartRate); }); }

  public void startMeasureBloodOxygen() { measure(() -> { if (bloodOxygenListener != null) bloodOxygenListener.accept(watch.spo2); }); }

  public void stopMeasureOnceHeartRate() { main.removeCallbacksAndMessages(measuring); }

  public void stopMeasureBloodOxygen() { main.removeCallbacksAndMessages(measuring); }

  private void measure(Runnable result) { main.postAtTime(() -> { if (linked) result.run(); }, measuring, SystemClock.uptimeMillis() + MEASURE); }
}
