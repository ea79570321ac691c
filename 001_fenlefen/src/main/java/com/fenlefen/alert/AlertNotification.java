package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;

/**
 * An AlertNotification is the entity that links an AlertSystem
 * with a set of attributes describing how and when an alert
 * of interest should be sent.
 * 
 *
 */
public interface AlertNotification {

	/**
	 * @return the primary key of the alert system referenced by the underlying
	 * {@link Entity} through its {@code alertSystem} field.
	 * 
	 */
	public ESPK getAlertSystemPk();
	
	/**
	 * @return true if we should use the default message instead of a custom one, otherwise
	 * false.
	 */
	public boolean isUseDefaultMessage();
	
	/**
	 * The dictionary is the one handed to AlertProcessor.alert, which is Dictionary.empty when no
	 * message came with the alert.
	 */
	public String evaluateCustomMessage(Dictionary d);
	
	/**
	 * @return the entity which defines the properties for the Notification.
	 */
	public Entity getEntity();
}
