package com.fenlefen.alert;

/**
 * This class identifies all the fields needed from the Kernel to fire an SLA clear Alert.
 * 
 * 
 */
public class SlaClearAlertMessage extends AlertEntry {

	/**
	 * Always INFO level and timestamped at construction; message ID and client IP stay null.
	 */
	public SlaClearAlertMessage(String sourceID, String message, String policyName, String filterName) {
		super(sourceID, AlertEntry.INFO, message, policyName, filterName);
	}
	
	@Override
	public String getAlertType(){
		return AlertType.SlaClearAlertMessage.name();
	}
	
}
