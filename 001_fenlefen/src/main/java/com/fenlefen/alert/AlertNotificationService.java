/*
 * Records metrics for an alert entry, and a false result stops AlertManager from sending.
 */
package com.fenlefen.alert;

public interface AlertNotificationService {
	
	public boolean updateMetrics(AlertEntry msg);	

}
