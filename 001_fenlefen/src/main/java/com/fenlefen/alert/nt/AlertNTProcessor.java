/*
 * Writes alerts to an NT event log through native methods from the nteventlog library. configure
 * records the library name and the target server UNC name, which is empty when unset. Each alert
 * loads the library and maps the alert to an event type, category and ID. It then registers an
 * event source, reports the default message as the event's single string and deregisters the
 * source. Any exception is logged and makes alert return false.
 */
package com.fenlefen.alert.nt;

import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.alert.SlaClearAlertMessage;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.trace.Trace;

public class AlertNTProcessor extends AlertBaseProcessor {

	public static int NT_SUCCESS = 0x0000;
    public static int NT_INFORMATION = 0x0001;
    public static int NT_WARNING = 0x0002;
    public static int NT_ERROR = 0x0003;

    public static final int UNKNOWN_CATEGORY = 1;
    public static final int CIRCUIT_CATEGORY = 2;
    public static final int SLA_CATEGORY = 3;

    public static final int UNKNOWN_EVENT_ID = 1;
    public static final int CIRCUIT_EVENT_ID = 2;
    public static final int SLA_BREACH_EVENT_ID = 3;
    public static final int SLA_CLEAR_EVENT_ID = 4;

    ResourceBase bundle = new ResourceBase( getClass() );

    /**
     * Event source name made of the service title from the core service registry plus a fixed
     * suffix, computed once when the class loads.
     */
    private static final String alertLogSourceName =
    	((ServiceHelper)CoreServiceRegistry.getInstance().getService(ServiceHelper.class)).getServiceInfo().getTitle()+" "+"7.7.0";
    	private String alertServerUncName;

	/**
	 * Returns the handle that reportEvent and deregisterEventSource take, so it must be called
	 * before them.
	 */
	static native int registerEventSource(String uncServerName, String eventSource);
	static native void reportEvent(int hEventSource, String strings[],int eventtType, int eventCategory,int eventId);
	static native void deregisterEventSource(int hEventSource);

	public AlertNTProcessor() {
	}

	@Override
	public void configure(ConfigContext pack, Entity obj)
			throws EntityStoreException {
		// Sets the inherited library name that loadNativeLibrary uses in alert.
		nativeLibrary = "nteventlog";
		alertServerUncName = obj.getStringValue("serverUncName");
		if(alertServerUncName == null)
			alertServerUncName = "";
		if (Trace.isDebugEnabled())
			Trace.debug("AlertNT.configure: alertServerUncName=[" + alertServerUncName + "]");
	}

    public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification)   
    {	
		// Runs on every alert call, before any native method is used.
		loadNativeLibrary();
        //Default to INFO
        int messageType = NT_INFORMATION;
        int category = UNKNOWN_CATEGORY;
        int eventId = UNKNOWN_EVENT_ID;

        // SLA messages are checked before the level mapping: a clear is reported as information
        // and a breach as a warning, both in the SLA category.
        if(message instanceof SlaClearAlertMessage) {
            messageType = NT_INFORMATION;
            category = SLA_CATEGORY;
            eventId = SLA_CLEAR_EVENT_ID;
        }
        else if(message instanceof SlaBreachAlertMessage) {
            messageType = NT_WARNING;
            category = SLA_CATEGORY;
            eventId = SLA_BREACH_EVENT_ID;
        }
        else {
            // For example, level 1 falls to the default branch and is reported as NT_ERROR with
            // the circuit category and event ID.
            int alertType = message.getAlertLevel();
            // alert level 2 maps to a warning, 3 to information, anything else to an error
            switch(alertType) {
            case 2:
                messageType = NT_WARNING;
                break;
            case 3:
                messageType = NT_INFORMATION;
                break;
            default:
                messageType = NT_ERROR;
            }
            category = CIRCUIT_CATEGORY;
            eventId = CIRCUIT_EVENT_ID;
        }

		int hEventSource = 0;	
		try {
			Trace.debug("registerEventSource( " + alertServerUncName + ", " + alertLogSourceName + ")");
			hEventSource = AlertNTProcessor.registerEventSource(alertServerUncName, alertLogSourceName);
    		// The default message is the only string passed, so it forms the whole event text.
    		AlertNTProcessor.reportEvent(hEventSource, new String[] {message.getDefaultMessage()}, messageType, category, eventId);
			AlertNTProcessor.deregisterEventSource(hEventSource);
		} catch (Exception e) {
			Trace.error(e.getMessage());
			return false;
		}
    	return true;
    }
}
