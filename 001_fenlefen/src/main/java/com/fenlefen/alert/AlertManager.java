/*
 * Builds one AlertProcessor for each AlertSystem child of the configured entity and publishes
 * itself as the static instance once configure finishes. Sending an alert first updates metrics
 * through an AlertNotificationService taken from the core service registry. It then hands the
 * entry to the processor that matches each notification's alert system. The static factories build
 * AlertNotification objects from entities, choosing the email or the default implementation by
 * entity type name.
 */
package com.fenlefen.alert;

import com.fenlefen.alert.email.EmailAlertNotification;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class AlertManager implements LoadableModule{
	
	private static final String FIELD_ALERT_SYSTEM = "alertSystem";
	private static final String TYPE_ALERT_NOTIFICATION = "AlertNotification";
	private static final String TYPE_EMAIL_ALERT_SYSTEM = "EmailAlertSystem";
	private static final String TYPE_EMAIL_ALERT_NOTIFICATION = "EmailAlertNotification";

	private static AlertManager instance;
	
	/**
	 * Returns null until configure has run, because the instance is assigned only at the end of
	 * configure.
	 */
	public static AlertManager getInstance() {
		return instance;
	}
	
	/**
	 * Create the correct AlertNotification instance given the
	 * specific notification type.
	 */
	public static AlertNotification createNotification(EntityStore es, Entity alertFilter) throws EntityStoreException {
		AlertNotification result;
		// Any type name other than the email notification type, including unknown ones, falls
		// through to DefaultAlertNotification.
		if (TYPE_EMAIL_ALERT_NOTIFICATION.equals(alertFilter.getType().getName())) {
			result = new EmailAlertNotification(es, alertFilter);
		} else {
			result = new DefaultAlertNotification(es, alertFilter);
		}
		return result;
	}
	
	/**
	 * Builds a new defaulted notification entity whose alertSystem field references the given key,
	 * so callers can alert a system that has no notification entity of its own.
	 */
	public static AlertNotification createNotificationForAlertSystem(EntityStore es, ESPK alertSystemPk) throws EntityStoreException {
		Entity alertSys = es.getEntity(alertSystemPk);
		String notificationType;
		if (TYPE_EMAIL_ALERT_SYSTEM.equals(alertSys.getType().getName())) {
			notificationType = TYPE_EMAIL_ALERT_NOTIFICATION;
		} else {
			notificationType = TYPE_ALERT_NOTIFICATION;
		}
		Entity notifEntity = EntityStoreDelegate.createDefaultedEntity(es, notificationType);
		notifEntity.setReferenceField(FIELD_ALERT_SYSTEM, alertSystemPk);
		return createNotification(es, notifEntity);
	}
	
	/**
	 * Each processor is stored under two keys, its portable key and its original key.
	 */
	private Map<ESPK, AlertProcessor> alertProcessors = new HashMap<ESPK, AlertProcessor>(); 
	
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		EntityStore es = pack.getStore();
		EntityType alertType = es.getTypeForName("AlertSystem");
		Trace.debug("configure AlertManager {");
		
		// Cleared first, so a reconfigure drops processors for alert systems that no longer exist.
		alertProcessors.clear();
		Trace.indentEnter();
		try {
			PortableESPKFactory ppkf = PortableESPKFactory.newInstance();
			for (ESPK alertPK : es.listChildren(obj.getPK(), alertType)) {
				Entity entity = es.getEntity(alertPK);
				if (Trace.isDebugEnabled())
					Trace.debug(TraceEntity.describeEntity(entity));
	
				String alertClassName = entity.getStringValue("class");
				try {
					// instantiate the AlertInterface object
					Class<?> c = Class.forName(alertClassName);
					// Both the class named in the "class" field and the processor class it returns
					// are created reflectively, so each needs an accessible no-argument
					// constructor.
					AlertInterface alertObj = (AlertInterface)c.newInstance();
					
					// use the AlertInterface object to create an instance of the AlertProcessor object we need.
					c = alertObj.getProcessor();
					AlertProcessor processor = (AlertProcessor)c.newInstance();
					processor.configure(pack, entity);
					// Both key forms are registered, so a lookup by getAlertSystemPk succeeds
					// whichever form the notification holds.
					alertProcessors.put(ppkf.createPortableESPK(es, alertPK), processor);
			        alertProcessors.put(alertPK, processor);
				} catch (Throwable e) {
					Trace.error(e);
				}
				
			}
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
		// This is set even when some entries failed, so the instance may hold fewer processors
		// than there are alert systems.
		AlertManager.instance = this;
	}

	
	/**
	 * Called to inform the module system that it is now configured, and can be used.  
	 */
	public void load(LoadableModule module, String type) {
	}	

	public void unload() {
		Trace.debug("unloading AlertManager instance");
	}	
	
	public void process(AlertEntry msg, Iterable<AlertNotification> alertSystemPks) {
		process(msg, alertSystemPks, AlertConstants.ALERT_DEFAULT_PRIORITY);
	}
	
	public boolean process(AlertEntry alertMessage, Iterable<AlertNotification> alertSystemPks, int priority) {
	    // Passes no circuit message, so processors receive Dictionary.empty.
	    return sendAlert(null, alertMessage, alertSystemPks);
	}

	
	/**
	 * The entry point for a message to be sent directly over to the alert mechanism. Note that there is currently no 
	 * check for whether this is a circular reference.
	 */
	public boolean alertTriggered(Message m, AlertEntry alertMessage, Iterable<AlertNotification> notifications) {
	    return sendAlert(m, alertMessage, notifications);
	}
	
	/**
	 * Stops at the first processor that returns false or throws, and returns false. For example,
	 * with three notifications where the second fails, the third is never alerted. Notifications
	 * with no matching processor are skipped silently. An empty iterable returns true once the
	 * metrics update succeeds.
	 */
	private boolean sendAlert(Message message, AlertEntry alertEntry, Iterable<AlertNotification> notifications) {
		// Update the metrics, before we do anything else
		if (!updateMetrics(alertEntry)) {
			Trace.error("failed to update metrics");
			return false;
		}
		
		// And send an alert for each of the sources of interest
		for (AlertNotification each : notifications) {
			AlertProcessor processor = alertProcessors.get(each.getAlertSystemPk());
			if (processor != null) {
				Trace.debug("Sending alert to component " +
						processor);
				try {
					// Processors never receive a null dictionary, because a missing message
					// becomes Dictionary.empty.
					if (!processor.alert((message == null) ? Dictionary.empty : message, alertEntry, each)) {
						Trace.error("failed to send alert to " + processor.toString());
						return false;
					}
				} catch (Throwable t) {
					Trace.error(t);
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean updateMetrics(AlertEntry msg) {	
		
		// The service is fetched from the registry on every call rather than cached.
		AlertNotificationService alertNotificationService = (AlertNotificationService) CoreServiceRegistry.getInstance().getService(AlertNotificationService.class);		
		return alertNotificationService.updateMetrics(msg);
		
	}	
}
