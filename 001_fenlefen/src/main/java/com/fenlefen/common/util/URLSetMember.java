/*
 * Holds one configured URL entry read from an entity: its address, priority, proxy, socket
 * timeout, fail window and an optional certificate reference. configure reads these values and
 * converts the seconds to milliseconds. load must run afterwards to resolve the certificate
 * reference into persInfo; until then getPrivateKey and getX509Certificate return null.
 * setFailureOccurrenceTime records when the URL last failed, and getState reports FAILING_STATE
 * until failTime milliseconds have passed since then.
 */
package com.fenlefen.common.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class URLSetMember
{
	public static int ACTIVE_STATE = 1;
	public static int FAILING_STATE = 2;
	public PersonalInfo persInfo = null;
	
	
	private String url;
	private int failTime;
	private int priority;
	private int socketTimeout;
	private String proxyHost;
	private int proxyPort;
	/**
	 * load compares this by identity against ES_NULL_PK to decide whether to look up a
	 * certificate.
	 */
	private ESPK certificateReference = EntityStore.ES_NULL_PK;
	/**
	 * Starts at zero, so with any failTime shorter than the current epoch time getState reports
	 * ACTIVE_STATE before any failure is recorded.
	 */
	private long failureOccurrenceTime;
	
	public URLSetMember( EntityStore es, Entity obj )
		throws EntityStoreException
	{
		configure( es, obj );		
	}

	/**
	 * Failtime is configured in seconds but used in milliseconds
	 */
	public int getFailTime()
	{
		return( failTime );
	}
	
	public int getPriority()
	{
		return (priority);
	}

	public String getURL()
	{
		return( url );
	}
	
	public int getSocketTimeout()
	{
		return( socketTimeout );
	}
	
	public String getProxyHost()
	{
		return( proxyHost );
	}

	public int getProxyPort()
	{
		return( proxyPort );
	}

	public void configure( EntityStore es, Entity obj ) 
	throws EntityStoreException
	{
		Trace.debug( "In the configuration of the URLSetMember" );
		url = obj.getStringValue("URL");
		failTime = obj.getIntegerValue("failTime");
		// Converted so it can be added to millisecond timestamps in getState, e.g. 30 seconds
		// becomes 30000.
		failTime *= 1000;
	    
		certificateReference = obj.getReferenceValue("sslCertificate");

		priority = obj.getIntegerValue("priority");
		socketTimeout = obj.getIntegerValue("socketTimeout");
		socketTimeout *= 1000; // Timeout is configured in seconds, used in milliseconds.

		proxyHost = obj.getStringValue("proxyHost");
		proxyPort = obj.getIntegerValue("proxyPort");

		Trace.debug(TraceEntity.describeEntity(obj));
	}
	
	public void load (EntityStore es) 
	{
		if( certificateReference != EntityStore.ES_NULL_PK )
		{
			// persInfo is set only when a reference is present; otherwise it keeps its previous
			// value, initially null.
			persInfo = CertStore.getInstance().getPersonalInfo(certificateReference);
		}
	}
	

/**
 *  Get the private Key 
*/
	public PrivateKey getPrivateKey() 
	{
		if( !hasKeystore() )
		{
			return( null );
		}
		
		return( persInfo.privateKey );
	}	
	
/**
 *  Get the certificate.
 *  Returns null if there is no X509 certificate available.
 */
	public X509Certificate getX509Certificate()
	{
		if( !hasKeystore() )
		{
			return( null );
		}
		
		return( persInfo.certificate );
	}
	
	private boolean hasKeystore()
	{
		return( persInfo != null );
	}
	
	public synchronized void setFailureOccurrenceTime( long failureOccurrenceTime )
	{
		this.failureOccurrenceTime = failureOccurrenceTime;
	}

	public synchronized long getFailureOccurrenceTime()
	{
		return( failureOccurrenceTime );
	}

	/* Return if the URL is to be considered to be "failing" or "active" i.e.
	 * currently in use.
	 */
	public int getState()
	{
		long now = (new Date()).getTime();
		// Example: a failure recorded at T with failTime 30000 gives FAILING_STATE until T+30000;
		// because the test is strict, the state is ACTIVE_STATE again from T+30000 onward.
		return(  (getFailureOccurrenceTime() + getFailTime()) > now  ? FAILING_STATE : ACTIVE_STATE);
	}
}
