/*
 * Sends alerts to the local syslog through the Syslog class. configure reads the facility name
 * from the entity, maps it to a number with SysLogUtil and opens the log. alert then writes to
 * that log, so configure must run first. alert chooses the message text and derives a syslog
 * severity from the alert level.
 */
package com.fenlefen.alert.syslog;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.system.Syslog;
import com.fenlefen.trace.Trace;

/**
 * Writes alerts to the local syslog.
 */
public class AlertLocalUnixSyslogProcessor implements AlertProcessor {

    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        String facilityName = obj.getStringValue("facility");
        int syslogFacility = SysLogUtil.getFacility(facilityName);
        Trace.debug("opening a connection to local syslog for alerting: " + facilityName);
        Syslog.openLog(syslogFacility);
    }

    public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification) {
        String alertMsg;
        // The default message comes from the alert entry; a custom message is a template evaluated
        // against the request dictionary.
        if (notification.isUseDefaultMessage()) {
            alertMsg = message.getDefaultMessage();
        } else {
            alertMsg = notification.evaluateCustomMessage(dictionary);
        }
        int level = getSysLogLevel(message);
        if (Trace.isVerboseEnabled()) {
            Trace.verbose("writing to local syslog: '" + alertMsg + "' at the level " + level);
        }
        Syslog.writeLog(level, alertMsg);
        // Returns true whatever Syslog.writeLog does, because no failure is reported back here.
        return true;
    }

    /**
     * Maps alert level 1, 2 and 3 to severity 3, 4 and 6. Any other level, such as 0 or 5, falls
     * back to 4.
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
