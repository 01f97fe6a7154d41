/*
 * Fixes the chart maximum at ten times the given outlet power, ignoring the values passed in.
 */
package com.meizu.smarthome.view.chart;

public class OutletPickMaxPolicy extends DefaultPickMaxPolicy {

  private final int maxValue;

  public OutletPickMaxPolicy(int outletMaxPower) {
    maxValue = outletMaxPower;
  }

  @Override public long getMaxDisplayValue(long[] values) {
    return maxValue * 10;
  }
}
