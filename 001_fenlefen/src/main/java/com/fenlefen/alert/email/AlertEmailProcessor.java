/*
 * Sends alerts by email. configure must run first: it wraps each configured entity field in a
 * Selector so values are expanded per alert from a Dictionary, decrypts the stored password
 * through the config context, and caches a map from MIME-type entity keys to MIME-type strings
 * read from the entity store. alert then builds a SendEmail client and takes the body from the
 * default message, a custom message or a template file. It looks up the content type in that cache
 * and sends to the expanded recipient.
 */
package com.fenlefen.alert.email;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.circuit.smtp.SendEmail;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AlertEmailProcessor implements AlertProcessor
{
	/**
	 * Resource key, resolved through bundle, that supplies the subject when the entity has no
	 * subject field.
	 */
	private static final String EMAIL_ALERT_SUBJECT = "EMAIL_ALERT_SUBJECT";
	public static final String MIME_TYPE = "MimeType";
	public static final String MIME_TYPE_GROUP = "MimeTypeGroup";
	public static final String MIME_TYPE_FIELD = "mimeType";

	ResourceBase bundle = new ResourceBase( getClass() );

	private Selector<String> smtp;
	private Selector<String> port;
	private Selector<String> connectionType;
	private Selector<String> to;
	private Selector<String> from;
	private Selector<String> subject;
	private Selector<Boolean> mailDebugOn;
	private Selector<String> username;
	private Selector<String> password;
	/**
	 * Keys are PortableESPK instances built from store keys in loadMimeTypes; getMimeType converts
	 * a notification's reference the same way before looking it up.
	 */
	private final Map<ESPK, String> mimeTypes = new HashMap<>();
	private final	PortableESPKFactory factory = PortableESPKFactory.newInstance();
	private EntityStore es;

	public AlertEmailProcessor()
	{
	}

	public void configure(ConfigContext pack, Entity entity) throws EntityStoreException
	{
		this.smtp = new Selector<String>( entity.getStringValue("smtp"), String.class );
		this.to = new Selector<String>( entity.getStringValue("to"), String.class );
		this.from = new Selector<String>( entity.getStringValue("from"), String.class );
		// Without this field subject stays null, and alert falls back to the resource-bundle
		// subject.
		if (entity.containsKey("subject"))
			this.subject = new Selector<String>( entity.getStringValue("subject"), String.class );
		this.mailDebugOn = new Selector<Boolean>( entity.getStringValue("mailDebugOn"), Boolean.class);
		this.port = new Selector<String>(entity.getStringValue("port"), String.class);
		this.connectionType = new Selector<String>(entity.getStringValue("connectionType"), String.class);

		// Credentials are set up only when both fields exist; otherwise username and password stay
		// null and alert sends without an Authenticator.
		if (entity.containsKey("username") && entity.containsKey("password"))
		{
			this.username = new Selector<String>(entity.getStringValue("username"), String.class);
			byte [] passRaw = entity.getBinaryValue("password");

			try
			{
				byte [] passPlain = pack.decrypt(passRaw);
				this.password = new Selector<String>(new String(passPlain, "utf-8"), String.class);
			}
			catch (Exception x)
			{
				// A failure to decrypt or decode the password aborts configuration as an
				// EntityStoreException.
				throw new EntityStoreException("can't decrypt password", x);
			}
		}
		// The store must be set before loadMimeTypes runs, because that method reads from it.
		es = pack.getStore();
		loadMimeTypes();
	}

	private void loadMimeTypes() throws EntityStoreException
	{
		// Cleared so that calling configure again replaces earlier entries rather than adding to
		// them.
		mimeTypes.clear();

		final Collection<ESPK> mimeTypeGroupKeys = es.listChildren(es.getRootPK(), es.getTypeForName(MIME_TYPE_GROUP));

		// With no group the map stays empty, so getMimeType returns null and the mail goes out
		// with a null content type.
		if (mimeTypeGroupKeys.isEmpty())
		{
			Trace.error("Unable to load the " + MIME_TYPE_GROUP);
		}
		else
		{
			// Only the first group found under the root is read; any further groups are ignored.
			ESPK mimeTypeGroup = mimeTypeGroupKeys.iterator().next();
			final Collection<ESPK> mimeTypeKeys = es.listChildren(mimeTypeGroup, es.getTypeForName(MIME_TYPE));

			for( ESPK each : mimeTypeKeys )
			{
				PortableESPK portableESPK = factory.createPortableESPK(es, each);
				mimeTypes.put(portableESPK, es.getEntity(each).getStringValue(MIME_TYPE_FIELD));
			}
		}

	}

	public boolean alert( Dictionary dict, AlertEntry message, AlertNotification notif )
	{
		EmailAlertNotification emailNotif = (EmailAlertNotification) notif;

		SendEmail.Authenticator authenticator = null;
		// Mail is sent with credentials only when configure found both fields.
		if (username != null && password != null)
		{
			authenticator = new SendEmail.Authenticator((String)username.substitute(dict),(String)password.substitute(dict));
		}
		SendEmail mail = new SendEmail((String)smtp.substitute(dict), authenticator, (Boolean)mailDebugOn.substitute(dict), (String)port.substitute(dict), (String)connectionType.substitute(dict));

		String contentType;
		String body;
		// The body sources are checked in this order: default message, custom message, template
		// file. The default message is sent with a null content type.
		if( emailNotif.isUseDefaultMessage() )
		{
			contentType = null;
			body = message.getDefaultMessage();
		}
		else if ( emailNotif.isUseCustomMessage() )
		{
			contentType = getMimeType(emailNotif);
			body = emailNotif.evaluateCustomMessage( dict );
		}
		else
		{
			contentType = getMimeType(emailNotif);
			String templatePathname = emailNotif.evaluateTemplateFilepath( dict );
			Trace.debug( "Expanding email template from file: " + templatePathname );

			String template;
			try
			{
				// The template is read with the platform default charset; if reading fails, the
				// error is logged and false is returned without sending.
				template = FileUtils.readFileToString( new File( templatePathname ), Charset.defaultCharset() );
			}
			catch ( IOException ex )
			{
				Trace.error( "Error reading file " + templatePathname, ex );
				return false;
			}

			// The file text is itself treated as a selector expression, so its placeholders are
			// expanded from dict.
			Selector<String> bodySel = new Selector<String>( template, String.class );
			body = bodySel.substitute( dict );
		}

		if( Trace.isVerboseEnabled() )
		{
			Trace.trace( "Alert email body (" + contentType + "):", 6 );
			Trace.trace( body, 6 );
		}

		mail.send( ( String) to.substitute( dict ),
			( String) from.substitute( dict ),
			( subject != null ) ? ( String) subject.substitute( dict ) : resolve(EMAIL_ALERT_SUBJECT),
			body,
			contentType
		);

		// true only means send was called; no result from send is examined here.
		return true;
	}

	private String getMimeType(EmailAlertNotification emailNotif)
	{
		ESPK mimeTypeESPK = emailNotif.getEntity().getReferenceValue(MIME_TYPE_FIELD);

		// A portable key is looked up directly. Any other key is first converted to portable form,
		// which needs the store set by configure; without a store the result is null.
		if (mimeTypeESPK instanceof PortableESPK)
		{
			return mimeTypes.get(mimeTypeESPK);
		}
		else if(es != null)
		{
			PortableESPK portableESPK = factory.createPortableESPK(es, mimeTypeESPK);
			return mimeTypes.get(portableESPK);
		}

		return null;
	}

	/**
	 * Looks up msg as a key in this class's resource bundle.
	 */
	public String resolve( String msg )
	{
		return bundle.getResourceString( msg );
	}
}
