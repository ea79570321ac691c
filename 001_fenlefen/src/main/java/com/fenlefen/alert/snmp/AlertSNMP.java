/*
 * Registers the SNMP alert type by returning its resource ID string and by loading its processor
 * class and UI entity class through reflection. Each class is looked up only when its getter is
 * called, so a missing class surfaces there as ClassNotFoundException.
 */
package com.fenlefen.alert.snmp;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/**
 * AlertSNMP class defines the resource id, alert processor and UI class.
 */
public class AlertSNMP extends AlertBase {

    @Override
    public Class<?> getProcessor() throws ClassNotFoundException
    {
        return Class.forName("com.fenlefen.alert.snmp.AlertSNMPProcessor");
    }
    
    @Override
    public String getResourceID()
    {
        return "ALERT_SNMP_RESOURCE_ID";
    }
    
    @Override
    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException
    {
        return Class.forName("com.fenlefen.client.manager.filter.alert.SNMPAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}
