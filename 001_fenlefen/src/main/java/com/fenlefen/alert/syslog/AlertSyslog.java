/*
 * Describes the remote syslog alert type by returning, through reflection, its processor class,
 * its UI entity class and its resource ID string.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertBase;
import com.fenlefen.alert.AlertUIEntity;

public class AlertSyslog extends AlertBase{

    public Class<?> getProcessor() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.alert.syslog.AlertSyslogProcessor");
    }

    public String getResourceID() {
        return "ALERT_SYSLOG_RESOURCE_ID";
    }

    public Class<? extends AlertUIEntity> getUI() throws ClassNotFoundException {
        return Class.forName("com.fenlefen.client.manager.filter.alert.SyslogAlertUIEntity").asSubclass(AlertUIEntity.class);
    }
}
