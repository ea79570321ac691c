/*
 * Describes the email alert kind: it names the processor class that sends the alert and the UI
 * entity class, both loaded reflectively from class-name strings, plus its resource key.
 */
package com.fenlefen.alert.email;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertEmail extends AlertBase
{
	public Class<?> getProcessor() throws ClassNotFoundException
	{
		return Class.forName("com.fenlefen.alert.email.AlertEmailProcessor");
	}

	public String getResourceID()
	{
		return "ALERT_EMAIL_RESOURCE_ID";
	}

	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException
	{
		return Class.forName("com.fenlefen.client.manager.filter.alert.EmailAlertUIEntity").asSubclass(AlertUIEntity.class);

	}
}
