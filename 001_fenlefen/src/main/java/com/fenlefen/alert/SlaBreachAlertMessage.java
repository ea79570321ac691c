package com.fenlefen.alert;

/**
 * This class identifies all the fields needed from the Kernel to fire an SLA breach Alert.
 * 
 *
 */
public class SlaBreachAlertMessage extends AlertEntry {

	/**
	 * Always WARN level and timestamped at construction; message ID and client IP stay null.
	 */
	public SlaBreachAlertMessage(String sourceID, String message, String policyName, String filterName) {
		super(sourceID, AlertEntry.WARN, message, policyName, filterName);
	}
	
	@Override
	public String getAlertType(){
		return AlertType.SlaBreachAlertMessage.name();
	}
	
}
