/*
 * Supplies a default getUI that loads a fixed class by name and narrows it to AlertUIEntity.
 */
package com.fenlefen.alert;

public abstract class AlertBase implements AlertInterface{

	/**
	 * @see com.fenlefen.alert.AlertInterface#getUI()
	 */
	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
		return Class.forName("com.fenlefen.client.manager.filter.alert.AlertUIEntityBase").asSubclass(AlertUIEntity.class);
	}
}
