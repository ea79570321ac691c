package com.fenlefen.common;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Static facade that forwards every call to the current provider held in base, so replacing base
 * changes the answers for all callers at once.
 */
public class DefaultNamespace
{
	public static NamespaceProvider base;
	/**
	 * A ConstantNamespaceProvider is installed when the class loads, so calls work before any
	 * configurable provider has loaded.
	 */
	static
	{
		base = new ConstantNamespaceProvider();
	}
	/**
	 * Replaces the provider for every later call. The entity-store and namespace.cnf providers
	 * call this only at the end of a load that threw nothing.
	 */
	public static void setNamespaceProvider(NamespaceProvider baseNS)
	{
		base=baseNS;
	}
	/**
	 * @return the default SOAPNamespace
	 */
	public static String getSOAPNamespace()
	{
		return base.getSOAPNamespace();
	}
	/**
	 * @return the default WSSENamespace
	 */
	public static String getWSSENamespace()
	{
		return base.getWSSENamespace();
	}
	/**
	 * @return the default WSSEUtilityNamespace
	 */
	public static String getWSSEUtilityNamespace()
	{
		return base.getWSSEUtilityNamespace();
	}
	/**
	 * @return the list of SOAPNamespaces defined by the user
	 */
	public static List getSOAPNamespaces()
	{
		return base.getSOAPNamespaces();
	}
	/**
	 * @return the list of WSSENamespaces defined by the user
	 */
	public static List<String> getWSSENamespaces()
	{
		return base.getWSSENamespaces();
	}
	public static List<String> getWSUNamespaces()
	{
		return base.getWSUNamespaces();
	}
	
	/**
	 * Checks if the SOAP namespace is one the configured
	 * @param namespace
	 * @throws FenlefenException if not a configured namespace
	 */
	public static void assertValidSoapNamespace(String namespace)
		throws FenlefenException
	{
		base.assertValidSoapNamespace(namespace);
	}
	
	/**
	 * Get the match WSSE utility namespace for WSSE namespace 
	 * @param wsseNameSpace wsse namespace to match
	 * @return the match WSSE Utility namespace (wsu)
	 * @throws FenlefenException if unknown namespce delected
	 */
	public static String getWSSEUtilityNamespace(String wsseNameSpace)
		throws FenlefenException
	{
		return base.getWSSEUtilityNamespace(wsseNameSpace);
	}
	/**
	 * Get the match WSSE namespace for WSSE Utility namespace 
	 * @param wsseNameSpace wsu  namespace to match
	 * @return the match WSS namespace
	 * @throws FenlefenException if unknown namespce delected
	 */
	public static String getWSSENamespace(String wsseNameSpace)
		throws FenlefenException
	{
		return base.getWSSENamespace(wsseNameSpace);
	}
	public static String getWSSEUtilityNamespace(Node element)
		throws FenlefenException
	{
		return base.getWSSEUtilityNamespace(element);
	}
	/**
	 * check the namespace of the WS-Security element 
	 * and returns its value if is one the configured namespaces
	 * @param wsseElement
	 * @throws FenlefenException if it's not  a configured namespace
	 */
	public static String checkWSSENamespace(Node wsseElement)
		throws FenlefenException
	{
		return base.checkWSSENamespace(wsseElement);
	}
	/**
	 * 
	 * @param ns
	 * @return true if the namespace is one of the configured WSS namespace
	 */
	public static boolean checkWSSENamespace(String ns)
	{
		return base.checkWSSENamespace(ns);
	}
	/**
	 * Returns true if the namesoace of the node artgument is 
	 * one of the configured wsse namespaces
	 * @param wsseElement the XML element created/recived
	 */
	public static boolean isWSSENamespace(Node wsseElement)
	{
		// Turns the throwing check into a boolean. Any FenlefenException from the provider is read
		// as "not a configured WSSE namespace".
		try
		{
			base.checkWSSENamespace(wsseElement);
			return true;
		}
		catch( FenlefenException ve)
		{
			return false;
		}
	}
	
	/**
	 * Check if the namespace of the WS Security Utility element 
	 * matches one of the configure WSSE Utility namespaces
	 * @param utilityElement node to check
	 * @return the Wsse Utility namespace that matches the WSSE namespace  configured for the engine
	 * @throws FenlefenException
	 */
	public static String checkWSUtilityNamespace(Node utilityElement)
		throws FenlefenException
	{
		return base.checkWSUtilityNamespace(utilityElement);
	}
	/**
	 * Checks that the WS-Security Utility element NS  match
	 * the WS-Security element NS provided as argument.
	 * @param wsElement
	 * @param utilityElement
	 * @throws FenlefenException
	 */
	public static String checkWSUtilityNamespace(Node wsElement, Node utilityElement)
		throws FenlefenException
	{
		return base.checkWSUtilityNamespace(wsElement, utilityElement);
	}
	
	/**
	 * 
	 * @return The list of user defined signature IDs to be accept in addition to the DEFAULT one
	 */
	public static List getSignatureIds()
	{
		return base.getSignatureIds();
	}
	
	/**
	 * 
	 * @return The list of configured signature IDs Namespaces.
	 */
	public static List getSignatureIdNamespaces()
	{
		return base.getSignatureIdNamespaces();
	}

}
