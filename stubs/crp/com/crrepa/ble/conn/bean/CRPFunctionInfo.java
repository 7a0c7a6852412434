// Stand-in for the CRP watch SDK: the function ids that a watch supports.
package com.crrepa.ble.conn.bean;

import java.util.List;

public class CRPFunctionInfo {
  private final List<Integer> functions;

  public CRPFunctionInfo(List<Integer> functions) { this.functions = functions; }

  public List<Integer> getFunctionList() { return functions; }
}
