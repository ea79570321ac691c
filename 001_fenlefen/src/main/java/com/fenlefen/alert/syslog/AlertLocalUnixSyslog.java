/*
 * Describes the local Unix syslog alert type by returning, through reflection, the processor class
 * that writes its alerts, the UI entity class that edits it, and its resource ID string.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertLocalUnixSyslog extends AlertBase{

    public Class<?> getProcessor() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.alert.syslog.AlertLocalUnixSyslogProcessor");
    }

    public String getResourceID() {
        return "ALERT_LOCAL_UNIX_SYSLOG_RESOURCE_ID";
    }

    /**
     * asSubclass throws ClassCastException if the loaded class does not extend AlertUIEntity.
     */
    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.client.manager.filter.alert.LocalUnixSyslogAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}
