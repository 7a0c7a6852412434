// Stand-in for the CRP watch SDK: one day's steps.
package com.crrepa.ble.conn.bean;

public class CRPStepInfo {
  private final int steps, distance, calories;

  public CRPStepInfo(int steps, int distance, int calories) { this.steps = steps; this.distance = distance; this.calories = calories; }

  public int getSteps() { return steps; }

  public int getDistance() { return distance; }

  public int getCalories() { return calories; }
}
