package com.fenlefen.alert;

/**
 * This enum identifies the type of alert that has been sent.
 * 
 *
 */
public enum AlertType {
	/**
	 * getAlertType returns these names, so renaming a constant changes the string callers see.
	 */
	AlertMessage,
	SlaBreachAlertMessage,
	SlaClearAlertMessage
}
