package com.fenlefen.common.util;

import com.fenlefen.common.DefaultNamespace;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.saml.SamlConstants;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Utility for determining SOAP version tid-bits
 *  and other details that are dependent upon those
 *  versions.
 */
public class VersionHandler implements SamlConstants
{
	private String actorTag = null;
	private String namespace = null;
	private int version = 0;
	/**
	 * Keyed by actor followed by block number, so actor "x", block 0 becomes "x0", and a null
	 * actor becomes "null0". Neither this cache nor the stored namespace, version and tag are tied
	 * to a document, so values found for the first document are returned for every later one.
	 */
	private Hashtable<String, WSBlockInfo> wsCache = new Hashtable<String, WSBlockInfo>();

	public static final String ACTOR_TAG = "actor";
	public static final String ROLE_TAG  = "role";

	/**
	 *  Set the actor/role tag for the VersionHandler.
	 */
	public void setActorRoleTag( String tag )
	{
		actorTag = tag;
	}

	/**
	 *  Set the SOAP namespace for the VersionHandler
	 */
	public void setSoapNamespace( String namespace )
	{
		this.namespace = namespace;
	}

	/**
	 *  Set the SOAP version for the VersionHandler
	 */
	public void setSoapVersion( int version )
	{
		this.version = version;
	}



	/**
	 *  Get the actor/role tag from the namespace
	 *  contained on the document.  If it wasn't
	 *  previously set by the application, determine
	 *  from provided Soap namespace.  If previously
	 *  set or a known SOAP version, we set accordingly
	 */
	public String getActorRoleTag( Document dom )
		throws FenlefenException
	{
		// Once resolved, the tag is stored: SOAP 1.1 gives "actor", 1.2 gives "role", and anything
		// else, including version 0, gives "actor".
		if ( actorTag != null )
		{
			return actorTag;
		}
		else if ( getSoapVersion(dom) == 11 )
		{
			setActorRoleTag( VersionHandler.ACTOR_TAG );
			return VersionHandler.ACTOR_TAG;
		}
		else if ( getSoapVersion(dom) == 12 )
		{
			setActorRoleTag( VersionHandler.ROLE_TAG );
			return VersionHandler.ROLE_TAG;
		}
		else
		{
			setActorRoleTag( VersionHandler.ACTOR_TAG );
			return VersionHandler.ACTOR_TAG;
		}
	}

	/**
	 *  Get the SOAP namespace provided on the soapDocument
	 *  If previously set, pull from value.
	 *  @param dom
	 *  @return String representing the SOAP namespace contained in the message
	 *  @throws FenlefenException if the namespace is not a valid SOAP namespace
	 */
	public String getSoapNamespace( Document dom ) throws FenlefenException
	{
		if ( namespace!=null )
		{
			return namespace;
		}

		// This local shadows the field; the field is only set after validation below.
		String namespace = getSoapNamespaceFromDOM(dom);

		// Checked before storing, so an invalid namespace is never cached and throws again on
		// every call.
		DefaultNamespace.assertValidSoapNamespace( namespace );

		setSoapNamespace( namespace );
		return namespace;
	}


	private String getSoapNamespaceFromDOM( Document dom )
	{
		synchronized( dom )
		{
			Element docElement = dom.getDocumentElement();

			// The root element's namespace decides the SOAP namespace; a root without a namespace
			// gives null.
			return docElement.getNamespaceURI();
		}
	}


	/**
	 *  Get the SOAP Version using the provided SoapMessage for
	 *  inference.  If the version was previously set, use that value.
	 *  @param dom
	 *  @return the version number of the SOAP version (1.1 -> 11)
	 *  @throws FenlefenException if problem finding SOAP namespace
	 */
	public int getSoapVersion( Document dom ) throws FenlefenException
	{
		if (version!=0)
		{
			return version;
		}

		String soapNamespace = getSoapNamespace(dom);

		// A null or empty namespace returns 0 without storing it, so the next call recomputes. Any
		// other non-empty namespace is treated as SOAP 1.1.
		if ( ( soapNamespace != null ) && ( soapNamespace.length() > 0 ) )
		{
			if ( soapNamespace.equals( "http://schemas.xmlsoap.org/soap/envelope/" ) )
			{
				setSoapVersion(11);
				return 11;
			}
			else if ( soapNamespace.equals( "http://www.w3.org/2003/05/soap-envelope" ) )
			{
				setSoapVersion(12);
				return 12;
			}
			else
			{
				setSoapVersion(11);
				return 11;
			}
		}

		return 0;
	}

	public WSBlockInfo getWSBlockInfo( Document dom, String actor ) throws FenlefenException
	{
		return this.getWSBlockInfo( dom, 0, actor );
	}

	/**
	 *  Get the WS Block info structure.
	 *  @param dom
	 *  @param blockNumber
	 *  @return the WSInfo structure blockNumber security block
	 */
	public WSBlockInfo getWSBlockInfo( Document dom, int blockNumber, String actor )
		throws FenlefenException
	{
		String key = actor+blockNumber;
		Object obj = wsCache.get(key);
		if (obj==null)
		{
			if ( Trace.isDebugEnabled() )
			{
				Trace.debug("Version handler -  creating a new ws block");
			}
			// On a miss the block is looked up and, only on success, cached; a failed lookup
			// throws again on every call.
			return createWSBlockInfo( dom, key, actor );
		}
		else
		{
			if ( Trace.isDebugEnabled() )
			{
				Trace.debug("Version handler -  using the cached WS Block");
			}
			return (WSBlockInfo)obj;
		}
	}

	/**
	 *  Create the info structure with the WS Block.
	 */
	private WSBlockInfo createWSBlockInfo( Document dom, String key, String actor )
	throws FenlefenException
	{

		NodeList soapHeaders =
			dom.getElementsByTagNameNS( getSoapNamespace(dom), "Header" );
		int headerLength = soapHeaders.getLength();
		// Only the first Header element in the SOAP namespace is searched.
		if( headerLength < 1 )
		{
			/*
			 * No SOAP header - BAD !
			 */
			String errmsg = "Could not find the Soap Header block which should have WS block";
			throw new FenlefenException("Could not find the Soap Header block which should have WS block");
		}

		Element header = (Element) soapHeaders.item(0);
		NodeList wsBlocks = getWSBlocks(header);

		if ( Trace.isDebugEnabled() )
		{
			Trace.debug("Version handler -  number of ws blocks found:"+wsBlocks.getLength());
		}
		// If there is no actor, then it is dependent on the version of the SOAP
		// has been used
		//
		String commonActorTag = getActorRoleTag( dom );
		int wsBlockNumber =
			getWSBlockNumber( dom, wsBlocks, actor, commonActorTag );

		if ( wsBlockNumber == -1 )
		{
			String errmsg = "Could not find the WS-Security block for the actor specified: ";
			// null, "" and "##current##" all ask for the block with no actor/role attribute.
			if ((actor == null) || (actor.equals("")) || (actor.equals("##current##"))) {
				errmsg += "Current actor/role";
			} else {
				errmsg += actor;
			}
			throw new FenlefenException( errmsg );
		}

		Element wsBlock = (Element) wsBlocks.item(wsBlockNumber);

		// Check the namespaces on the document
		String wsNamespace = checkWSBlockNamespace( wsBlock );

		WSBlockInfo wsInfo = new WSBlockInfo( wsBlock, wsBlockNumber, wsNamespace );
		wsCache.put( key, wsInfo );
		return wsInfo;
	}


	/**
	 *  Identify the security block that has the right actor/role set.
	 *  @param dom of the message
	 *  @param wsBlocks containing the WS-Security block
	 *  @param actor that is trying to be identified.
	 */
	private int getWSBlockNumber(
		Document dom,
		NodeList wsBlocks,
		String actor,
		String commonActorTag )
		throws FenlefenException
	{
		Element wsBlock = null;
		for( int i = 0; i < wsBlocks.getLength(); ++i )
		{
			wsBlock = (Element) wsBlocks.item(i);
			Attr actorAttr =
				wsBlock.getAttributeNodeNS( getSoapNamespace(dom), commonActorTag );
			// The attribute is looked up in the SOAP namespace. A block without it matches only a
			// current-actor request, and the first match in header order wins.
			if( (actorAttr == null) 
					&& ( (actor == null) || (actor.equals("")) || (actor.equals("##current##")) ) )
			{
				/*
				 * No actor attribute
				 * The expected ws:security should have no actor
				 */
				return i;
			}

			if( (actorAttr != null) && (actor != null) )
			{
				// Exact, case-sensitive match of the attribute value.
				if(actorAttr.getValue().equals(actor))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Check the WSSE namespace of the security block and return it.
	 */
	private String checkWSBlockNamespace( Element wsBlock ) throws FenlefenException
	{
		return DefaultNamespace.checkWSSENamespace( wsBlock );
	}

	/**
	 *  Get the WS block information.
	 */
	private NodeList getWSBlocks(Element header)
	{
		WSNodeList wsNodes = new WSNodeList();
		Node child;
		NodeList children = header.getChildNodes();
		for(int i=0;i<children.getLength();++i)
		{
			child = children.item(i);
			// Only direct children of the header are checked, by local name alone; the namespace
			// of the chosen block is checked afterwards by checkWSBlockNamespace.
			if((child instanceof Element) && child.getLocalName().equals("Security"))
			{
				if( Trace.isDebugEnabled() )
				{
					Trace.debug("Version handler - adding the ws element to the wsnodelist");
				}
				wsNodes.add(child);
			}
		}

		return wsNodes;
	}


	/**
	 *  Get the WS Block info for the parent of the Node
	 *  passed in, walking up the tree recursively.
	 */
	public static Element getParentWSBlockInfo(Document dom, Node parent)
	{
		// Returns the nearest enclosing Security element in a WSSE namespace, or null once the
		// document element is reached. The node must lie under the document element, because the
		// walk only stops there.
		if( (parent.getNodeType() == Node.ELEMENT_NODE) &&
				parent.getLocalName().equals("Security") &&
				DefaultNamespace.isWSSENamespace( parent ) )
		{
			return (Element)parent;
		}
		else if( parent.equals( dom.getDocumentElement()) )
		{
			return null;
		}
		else
		{
			parent = parent.getParentNode();
			return getParentWSBlockInfo( dom, parent );
		}
	}


	/**
	 * Holds a snapshot of the Security children, so later changes to the header do not show up in
	 * this list.
	 */
	private class WSNodeList implements NodeList
	{
		private ArrayList<Node> wsNodes = new ArrayList<Node>();

		public void add(Node node)
		{
			wsNodes.add(node);
		}
		public Node item(int index)
		{
			return (Node) wsNodes.get(index);
		}
		public int getLength()
		{
			return wsNodes.size();
		}
	}
}
