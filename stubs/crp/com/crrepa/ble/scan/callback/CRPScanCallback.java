// Stand-in for the CRP watch SDK: scan results.
package com.crrepa.ble.scan.callback;

import com.crrepa.ble.scan.bean.CRPScanDevice;

import java.util.List;

public interface CRPScanCallback {
  void onScanning(CRPScanDevice result);

  void onScanComplete(List<CRPScanDevice> results);
}
