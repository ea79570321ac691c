/*
 * Describes the NT event-log alert kind: it names its processor and UI entity classes by string
 * for reflective loading, and gives its resource key.
 */
package com.fenlefen.alert.nt;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertNT extends AlertBase
{
	public Class<?> getProcessor() throws ClassNotFoundException
	{
		return Class.forName("com.fenlefen.alert.nt.AlertNTProcessor");
	}

	public String getResourceID()
	{
		return "ALERT_NT_RESOURCE_ID";
	}

	public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException
	{
		return Class.forName("com.fenlefen.client.manager.filter.alert.NTEventAlertUIEntity").asSubclass(AlertUIEntity.class);
	}
}
