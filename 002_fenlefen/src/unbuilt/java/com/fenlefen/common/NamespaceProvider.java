package com.fenlefen.common;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Interface to describe the abstraction of namespace.
 * 
 */
public interface NamespaceProvider
{
	/**
	 * @return the default SOAPNamespace
	 */
	public String getSOAPNamespace();
	/**
	 * @return the default WSSENamespace
	 */
	public String getWSSENamespace();

	/**
	 * @return the default WSSEUtilityNamespace
	 */
	public String getWSSEUtilityNamespace();

	/**
	 * @return the list of SOAPNamespaces defined by the user
	 */
	public List getSOAPNamespaces();

	/**
	 * @return the list of WSSENamespaces defined by the user
	 */
	public List<String> getWSSENamespaces();

	/**
	 * Lists the wsu namespaces. In the shown providers this list is filled in the same order as
	 * getWSSENamespaces, so equal indexes form a WSSE/wsu pair.
	 */
	public List<String> getWSUNamespaces();

	/**
	 * Checks if the SOAP namespace is one the configured
	 * 
	 * @param namespace
	 * @throws FenlefenException
	 *             if not a configured namespace
	 */
	public void assertValidSoapNamespace(String namespace) throws FenlefenException;

	/**
	 * Get the match WSSE utility namespace for WSSE namespace
	 * 
	 * @param wsseNameSpace
	 *            wsse namespace to match
	 * @return the match WSSE Utility namespace (wsu)
	 * @throws FenlefenException
	 *             if unknown namespce delected
	 */
	public String getWSSEUtilityNamespace(String wsseNameSpace) throws FenlefenException;

	/**
	 * Get the match WSSE namespace for WSSE Utility namespace
	 * 
	 * @param wsseNameSpace
	 *            wsu namespace to match
	 * @return the match WSS namespace
	 * @throws FenlefenException
	 *             if unknown namespce delected
	 */
	public String getWSSENamespace(String wsseNameSpace) throws FenlefenException;

	/**
	 * Same resolution as the String overload, but the namespace is taken from a DOM node. An
	 * unknown namespace is signalled by FenlefenException.
	 */
	public String getWSSEUtilityNamespace(Node element) throws FenlefenException;

	/**
	 * check the namespace of the WS-Security element and returns its value if is one the configured namespaces
	 * 
	 * @param wsseElement
	 * @throws FenlefenException
	 *             if it's not a configured namespace
	 */
	public String checkWSSENamespace(Node wsseElement) throws FenlefenException;

	/**
	 * 
	 * @param ns
	 * @return true if the namespace is one of the configured WSS namespace
	 */
	public boolean checkWSSENamespace(String ns);

	/**
	 * Check if the namespace of the WS Security Utility element matches one of the configure WSSE Utility namespaces
	 * 
	 * @param utilityElement
	 *            node to check
	 * @return the Wsse Utility namespace that matches the WSSE namespace configured for the engine
	 * @throws FenlefenException
	 */
	public String checkWSUtilityNamespace(Node utilityElement) throws FenlefenException;

	/**
	 * Checks that the WS-Security Utility element NS match the WS-Security element NS provided as argument.
	 * 
	 * @param wsElement
	 * @param utilityElement
	 * @throws FenlefenException
	 */
	public String checkWSUtilityNamespace(Node wsElement, Node utilityElement) throws FenlefenException;

	/**
	 * @return The list of user defined signature IDs to be accept in addition to the DEFAULT one
	 */
	public List getSignatureIds();

	/**
	 * @return The list of configured signature IDs Namespaces.
	 */
	public List getSignatureIdNamespaces();

}
