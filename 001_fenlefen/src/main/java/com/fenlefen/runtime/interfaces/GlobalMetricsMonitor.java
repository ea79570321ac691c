package com.fenlefen.runtime.interfaces;

import com.fenlefen.alert.AlertEntry;

/**
 * Receives alert events for monitoring at a global level.
 */
public interface GlobalMetricsMonitor 
{
  /**
   * Reports whether global monitoring is switched on.
   */
  public boolean monitoringEnabled();

  public void logAlert(AlertEntry alert);

}
