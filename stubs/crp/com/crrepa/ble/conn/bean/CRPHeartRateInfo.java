// Stand-in for the CRP watch SDK: a heart-rate history, which the simulated watch never sends.
package com.crrepa.ble.conn.bean;

public class CRPHeartRateInfo {}
