/*
 * Sends alerts to a syslog host. configure builds a SyslogQuietWriter from the entity's host and
 * facility. alert picks the default or custom message, maps the alert level to a severity and
 * writes the message through that writer. The writer is reused for every alert, so configure must
 * run before any alert.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public class AlertSyslogProcessor implements AlertProcessor
{
    /**
     * Stays null until configure runs; alert dereferences it without a check.
     */
    private SyslogQuietWriter sqw = null;

    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {

        String syslogHost = obj.getStringValue("host");
        String facilityName = obj.getStringValue("facility");
        // An unrecognised facility name does not fail here, because createWriter falls back to
        // facility 8.
        sqw = SyslogQuietWriter.createWriter(syslogHost, facilityName);
        if (Trace.isDebugEnabled()) {
            // Logs the writer's facility rather than the raw name, so the output shows the
            // fallback value when one was applied.
            Trace.debug("AlertSyslog.configure: Setting Syslog Host to : " + syslogHost + " and facility to : " + sqw.getSyslogFacility());
        }
    }

    public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification) {
        String alertMsg;
        if (notification.isUseDefaultMessage()) {
            alertMsg = message.getDefaultMessage();
        } else {
            alertMsg = notification.evaluateCustomMessage(dictionary);
        }
        try {
            // The level passed here overrides the writer's default level of 3.
            sqw.write(alertMsg, getSysLogLevel(message));
            Trace.debug("Sent this message to SYSLOG : " + alertMsg);
            return true;
        } catch (IOException ioe) {
            Trace.error("syslog alert failed", ioe);
            return false;
        }
    }

    /**
     * Alert level 1 becomes severity 3, 2 becomes 4 and 3 becomes 6. Any other value becomes 4.
     */
    private int getSysLogLevel(AlertEntry message) {
        int level = message.getAlertLevel();
        // alert level -> syslog severity (3 = err, 4 = warning, 6 = info)
        switch (level) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 6;
            default:
                return 4;
        }
    }
}
