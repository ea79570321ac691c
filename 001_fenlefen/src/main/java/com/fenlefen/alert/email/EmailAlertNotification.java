/*
 * Extends the default alert notification with an optional template file path, held as a Selector
 * so it can be expanded per alert. When a template file is set, the default message is never
 * chosen, even if the parent class would choose it.
 */
package com.fenlefen.alert.email;

import com.fenlefen.alert.DefaultAlertNotification;
import com.fenlefen.common.Dictionary;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import org.apache.commons.lang.StringUtils;

public class EmailAlertNotification extends DefaultAlertNotification
{
	protected static final String FIELD_MESSAGE_TEMPLATE_FILE = "messageTemplateFile";

	protected Selector<String> templateFilepath;


	public EmailAlertNotification( EntityStore es, Entity entity ) throws EntityStoreException
	{
		super( es, entity );

		templateFilepath = new Selector<String>( entity.getStringValue( FIELD_MESSAGE_TEMPLATE_FILE ), String.class );
	}


	public boolean isUseDefaultMessage()
	{
		return super.isUseDefaultMessage() && StringUtils.isEmpty( entity.getStringValue( FIELD_MESSAGE_TEMPLATE_FILE ) );
	}

	public boolean isUseCustomMessage()
	{
		// The email processor checks this after isUseDefaultMessage, so a non-empty custom message
		// wins over a template file.
		return ! StringUtils.isEmpty( entity.getStringValue( "customMessage" ) );
	}


	public String evaluateTemplateFilepath( Dictionary dict )
	{
		return ( String ) templateFilepath.substitute( dict );
	}

}
