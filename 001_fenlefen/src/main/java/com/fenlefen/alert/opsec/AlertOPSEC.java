/*
 * Registers the OPSEC alert type by returning its resource ID string and by loading its processor
 * class and UI entity class through reflection. Each class is looked up only when its getter is
 * called, so a missing class surfaces there as ClassNotFoundException.
 */
package com.fenlefen.alert.opsec;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

/**
 * AlertOPSEC class defines the resource id, alert processor and UI class.
 */
public class AlertOPSEC extends AlertBase {

    @Override
    public Class<?> getProcessor() throws ClassNotFoundException
    {
        return Class.forName("com.fenlefen.alert.opsec.AlertOPSECProcessor");
    }
    
    @Override
    public String getResourceID()
    {
        return "ALERT_OPSEC_RESOURCE_ID";
    }
    
    @Override
    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException
    {
        return Class.forName("com.fenlefen.client.manager.filter.alert.OPSECAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}
