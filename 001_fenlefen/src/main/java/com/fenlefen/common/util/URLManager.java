package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.soap.SoapRequest;
import com.fenlefen.common.soap.SoapResponse;
import com.fenlefen.common.soap.SoapSession;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.MapBackedX509KeyManager;
import com.fenlefen.security.cert.OCSPSession;
import com.fenlefen.trace.Trace;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** The URLManager keeps the configured URLs grouped by priority.
*  Within a group the URLs are used round robin; a URL that fails is marked
*  as failing for a while and the next URL is tried, falling over to the
*  next priority group when no URL of a group succeeds.
*/
public class URLManager
{
	
	private String name;
	
	/**
	 * Each inner list holds the URLs of one priority. The lists are in ascending priority order,
	 * and post tries them in that order.
	 */
	private List<List<URLSetMember>> prioritisedUrlGroups = new ArrayList<List<URLSetMember>>();
	/* Maps each priority to the round robin index last used in that priority group.
	 */
	private Map<Integer, Integer> roundRobinIndex = new HashMap<Integer,Integer>();		
	/**
	 * Guards every read and update of roundRobinIndex, so that concurrent posts each advance a
	 * group's index exactly once.
	 */
	private Object roundRobinIndexLock = new Object();
	
	public static final int SOAP_MESSAGE = 1; 
	public static final int OCSP_MESSAGE = 2;
	
	public static final String ERROR_GETTING_URL_SET = "No URL's rerieved for the set: ";
	
	
    public URLManager( EntityStore es, Entity obj )
		throws EntityStoreException
	{
		configure( es, obj );
	}
	
	public void configure( EntityStore es, Entity obj ) throws EntityStoreException
	{
		// Get the name from the config
		name = obj.getStringValue("name");
		Trace.debug("URLManager.configure: name=" + name);
		
		// Retrieve information regarding each url and it's authentication requirements
		List<URLSetMember> urls = new ArrayList<URLSetMember>();
	    // Children come back sorted by "priority", so URLs of equal priority are adjacent; the
	    // grouping loop below depends on that.
	    SortedSet<Entity> sortedUrlMembers =
			EntityStoreDelegate.getSortedChildEntities(
				es,
				obj.getPK(),
				es.getTypeForName("UrlSetMember"),
				new String[] {"priority"} );
		
		Iterator<Entity> itUrl = sortedUrlMembers.iterator();
		Entity urlEntity;
		
	    while (itUrl.hasNext() )
	    {
			urlEntity = itUrl.next();
			URLSetMember urlSetMember = new URLSetMember( es, urlEntity );
			urls.add( urlSetMember );
		}
		
		// -1 means no URL has been seen yet, so the first URL never closes a group.
		int currentPriority = -1;
		int lastPriority = -1;
		List<URLSetMember> currentPriorityVector = new ArrayList<URLSetMember>();
		Iterator<URLSetMember> urlMemberIt = urls.iterator();
		while( urlMemberIt.hasNext() )
		{
			URLSetMember currentUrl = urlMemberIt.next();
			currentPriority = currentUrl.getPriority();
			
			/* Each of the configured URLs are iterated over one by one. As long as they 
			 * have the same priority they are added onto a list, once a URL with a
			 * differnt priority is found, this new list is added to the array of lists
			 * and the processing moves onto the next priority. 
			 */
			if( lastPriority != -1 && lastPriority != currentPriority && currentPriorityVector.size() != 0)
			{
				prioritisedUrlGroups.add( currentPriorityVector );
				// Each group's index starts at 0. getRoundRobinIndex advances it before use, so a
				// group of 3 is used as 1, 2, 0, 1, and so on.
				roundRobinIndex.put( new Integer(lastPriority), new Integer(0) );
				currentPriorityVector = new ArrayList<URLSetMember>();				
			}
			currentPriorityVector.add( currentUrl );
			lastPriority = currentPriority;
		}

		// The loop never closes the last group, so it is added here. With no URLs configured no
		// group exists, and post always throws.
		if( currentPriorityVector.size() != 0 )
		{
			prioritisedUrlGroups.add( currentPriorityVector );
			roundRobinIndex.put( new Integer(currentPriority), new Integer(0) );			
		}
	}

	/**
	 * Until this runs, members have no personal info, and invokeUrl sends neither a chain nor a
	 * key for them.
	 */
	public void load (EntityStore es) 
	{
		Iterator<List<URLSetMember>> allPrioritiesIt = prioritisedUrlGroups.iterator();
		while( allPrioritiesIt.hasNext() )
		{
			List<URLSetMember> urlsOfSamePriority = allPrioritiesIt.next();
			
			Iterator<URLSetMember> samePriorityIt = urlsOfSamePriority.iterator(); 
			while( samePriorityIt.hasNext() )
			{
				URLSetMember url = samePriorityIt.next();
				url.load( es );
			}
		}	
	}


	public String getName()
	{
		return name;
	}
	
	public SoapResponse postSOAP( SoapRequest request,
		KeyManager[] km,
		TrustManager[] tm,
		SecureRandom random) throws FenlefenException
	{
		return (SoapResponse)post( request, SOAP_MESSAGE, km, tm, random );
	}

	/**
	 *  Post to a URL. This method will cycle through
	 *  all the URL priorities and the URL's within the priority until it
	 *  finds a URL that it can post to successfully.
	 */
	public Response post( HttpRequest request,
		int type, 
		KeyManager[] km,
		TrustManager[] tm,
		SecureRandom random) throws FenlefenException
	{
	
		Response response = null;		
		boolean postedOk = false;
	
		int currentPriority = 0;
		int currentPriorityRRIndex = 0;

		// Try each priority group in turn
		Iterator<List<URLSetMember>> allPrioritiesIt = prioritisedUrlGroups.iterator();
		
		while( allPrioritiesIt.hasNext() )
		{
			List<URLSetMember> urlsOfSamePriority = allPrioritiesIt.next();

			// configure never adds an empty group, but this guard keeps get(0) from throwing.
			if( urlsOfSamePriority.size() == 0 )
			{
				continue;
			}
			
			currentPriority = urlsOfSamePriority.get(0).getPriority();
			// Makes one attempt per member, each taking the next round-robin slot, so a group of n
			// URLs gets n tries before falling over to the next priority.
			for( int j = 0; j < urlsOfSamePriority.size(); j++ )
			{
				/* Updates (increments) the round robin index, this must be done synchronously.
				 */
				currentPriorityRRIndex = 	getRoundRobinIndex( currentPriority, 
																urlsOfSamePriority);
																
				if (Trace.isDebugEnabled()) 
					Trace.debug("URLManager.post: Using priority "+currentPriority+" urls. RR index="+ currentPriorityRRIndex );

				URLSetMember currentUrl = urlsOfSamePriority.get(currentPriorityRRIndex);

				/* In the event that a round robin index is reached such that the URL is still
				 * in a failed state then try the next in the group.
				 */
				if( currentUrl.getState() != URLSetMember.ACTIVE_STATE)
				{
					if (Trace.isDebugEnabled()) 
						Trace.debug("URLManager.post: Do not use url=" + currentUrl.getURL() + " because state is failing." );
					// A failing URL is skipped without touching its failure time, so it becomes
					// usable again once its failTime has passed.
					continue;
				}

				// invokeUrl turns every Exception into a FenlefenException, so any failure of one
				// URL leads to failover rather than leaving this method.
				try
				{
					if (Trace.isDebugEnabled()) 
						Trace.debug("URLManager.post: Invoking url=" + currentUrl.getURL() + ". Priority=" + currentPriority+". Index="+currentPriorityRRIndex);
					response = invokeUrl( request, 
										currentUrl, 
										type, 
										km, 
										tm, 
										random );
					postedOk = true;
					break;	
				}
				catch( FenlefenException e )
				{
					/* If current URL fails, set its failing timer.
					 * Then try the next URL in the same set of URL's.
					 */
					Trace.error(
						"Post to URL=[" + currentUrl.getURL() 
						+"] failed. \r\nError=" + e.getMessage() 
						+". \r\nFailing over to next url." );
						// Marks the URL FAILING for failTime milliseconds from now.
						currentUrl.setFailureOccurrenceTime( (new Date()).getTime() );
				}
			}
			if( postedOk )
			{
				break;
			}
		}
	
		if( !postedOk )
		{
			// Also reached when no groups are configured or when every URL is still in its failing
			// period.
			throw new FenlefenException("Failed to post successfully to any configured URLs");
		}
		
		return( response );
	}

	/**
	 * Advances, then returns, the stored index for this priority, wrapping at the group size: with
	 * size 3, a stored 2 becomes 3, wraps, and 0 is returned. The priority must have an entry from
	 * configure, or unboxing the null lookup throws.
	 */
	private int getRoundRobinIndex( int priority, List<URLSetMember> urls)
	{
		int rrIndex = 0;
		synchronized( roundRobinIndexLock )
		{
			Integer p = new Integer( priority );
			rrIndex = (roundRobinIndex.get( p )).intValue();
			rrIndex++;
						
			// Wrap around to the start of the group.
			if( rrIndex == urls.size() ) 
			{
				rrIndex = 0;
			}
			roundRobinIndex.put( p, new Integer( rrIndex ) );
		}
		
		return( rrIndex );		
	}
	/**
	* Invoke the given URL, adding a key manager holding the URL's own
	* certificate and private key to the supplied key managers.
	 */
	private Response invokeUrl( HttpRequest request, 
		URLSetMember urlToInvoke,
		int type, 
		KeyManager[] km,
		TrustManager[] tm,
		SecureRandom random ) throws FenlefenException
	{
		try
		{
			URL urlObj = null;
			try
			{
				urlObj = new URL( urlToInvoke.getURL() );
			}
			catch( MalformedURLException e )
			{
				throw new FenlefenException("The URL is invalid " + urlToInvoke.getURL(), e );
			}
			
			PrivateKey pk = urlToInvoke.getPrivateKey();
			// Append the key of this URL to the key managers already supplied
			MapBackedX509KeyManager keyMananger = new MapBackedX509KeyManager();
			// The URL's own chain and key are registered under the alias "."; with no personal
			// info both are null.
			keyMananger.put(".", new MapBackedX509KeyManager.Entry( urlToInvoke.persInfo != null ? urlToInvoke.persInfo.chain : null, pk ) );

			// The caller's array is left unchanged. A new array is built with the caller's
			// managers first and this URL's manager last.
			if (km==null)
			{
				km = new KeyManager[1];
				km[0] = keyMananger;
			}
			else
			{
				KeyManager[] tmpKeyManager = new KeyManager[km.length + 1];
				System.arraycopy( km, 0, tmpKeyManager, 0, km.length );
				tmpKeyManager[km.length] = keyMananger;
				System.arraycopy( km, 0, tmpKeyManager, 0, km.length );
				km = tmpKeyManager;
			}
			
			SSLContext context = SSLContext.getInstance("SSL");
			context.init( km, tm, random);
				
			SSLSocketFactory socketFactory = context.getSocketFactory();
			
			HttpSession conn = getConnection( urlObj, urlToInvoke, type, socketFactory );
			return( conn.send(request, urlToInvoke.getSocketTimeout(), 1) );
		}
		catch( FenlefenException e )
		{
			throw e;
		}
		catch (Exception e)
		{
			Trace.error(e);
			throw new FenlefenException("URLManager.invokeUrl: Exception type="+e.getClass().getName()+" msg="+e.getMessage() );
		}
	}

	private HttpSession getConnection( URL urlObj, URLSetMember urlToInvoke, int type, SSLSocketFactory factory) throws Exception
	{
		switch( type )
		{
			case SOAP_MESSAGE:
			{
				return( new SoapSession(urlObj, -1, urlToInvoke.getProxyHost(), urlToInvoke.getProxyPort(), factory) );
			}
			case OCSP_MESSAGE:
			{
				return( new OCSPSession( urlObj, -1, urlToInvoke.getProxyHost(), urlToInvoke.getProxyPort(), factory) );
			}
		}
		// Any type other than OCSP_MESSAGE gets a SOAP session.
		return( new SoapSession(urlObj, -1, urlToInvoke.getProxyHost(), urlToInvoke.getProxyPort(), factory) );
	}


	
}
