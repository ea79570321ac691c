/*
 * Wraps a notification entity. The custom message template is compiled into a Selector at
 * construction, and the alert system key is resolved through the store. Evaluation substitutes
 * dictionary values into that template.
 */
package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import org.apache.commons.lang.StringUtils;

public class DefaultAlertNotification implements AlertNotification {
	protected static final String FIELD_ALERT_SYSTEM = "alertSystem";
	protected static final String FIELD_CUSTOM_MESSAGE = "customMessage";
	
	protected final Entity entity;
	protected final ESPK alertSystemPk;
	protected Selector<String> customMessage;
	
	
	public DefaultAlertNotification(EntityStore es, Entity entity) throws EntityStoreException {
		this.entity = entity;
		// The Selector is built once, so later edits to the entity's customMessage field do not
		// change evaluateCustomMessage.
		this.customMessage = new Selector<String>(entity.getStringValue(FIELD_CUSTOM_MESSAGE), String.class);
		ESPK ref = entity.getReferenceValue(FIELD_ALERT_SYSTEM);
		// The reference is resolved through the store, and the resolved entity's own key is kept,
		// which is the key AlertManager looks processors up by.
		this.alertSystemPk = es.getEntity(ref).getPK();
	}
	
	@Override
	public ESPK getAlertSystemPk() {
		return alertSystemPk;
	}
	
	@Override
	public boolean isUseDefaultMessage() {
		// This reads the field on every call, and a null or empty custom message both mean the
		// default message is used.
		return StringUtils.isEmpty(entity.getStringValue(FIELD_CUSTOM_MESSAGE));
	}
	
	@Override
	public String evaluateCustomMessage(Dictionary d) {
		return customMessage.substitute(d);
	}

	@Override
	public Entity getEntity() {
		return entity;
	}
}
