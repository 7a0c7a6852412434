// Stand-in for the CRP watch SDK: a workout's heart rate, which the simulated watch never sends.
package com.crrepa.ble.conn.bean;

public class CRPMovementHeartRateInfo {}
