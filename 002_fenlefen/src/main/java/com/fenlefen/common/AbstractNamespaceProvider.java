/*
 * Holds WS-Security, utility and SOAP namespace tables in static fields shared by every instance
 * and subclass, and checks namespace URIs of DOM nodes against them. wsse_namespaces_map pairs
 * each security namespace with its utility namespace, and wsu_namespaces_map holds the reverse
 * pairs. A subclass must fill the tables, as ConstantNamespaceProvider does, before any lookup can
 * succeed. Every method that throws FenlefenException first rethrows error when it is set. The
 * list getters return the shared lists themselves.
 */
package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public abstract class AbstractNamespaceProvider
		implements NamespaceProvider {

	/**
	 * Security namespace to its paired utility namespace; its keys decide which security
	 * namespaces pass the checks.
	 */
	protected static HashMap<String, String> wsse_namespaces_map = new HashMap<String, String>();

	/**
	 * Utility namespace back to its security namespace, the reverse of wsse_namespaces_map.
	 */
	protected static HashMap<String, String> wsu_namespaces_map = new HashMap<String, String>();

	protected static ArrayList<String> wsse_namespaces = new ArrayList<String>();

	protected static ArrayList<String> soap_namespaces = new ArrayList<String>();

	protected static ArrayList<String> wsu_namespaces = new ArrayList<String>();

	protected static String default_wsse_namespace = null;

	protected static String default_soap_namespace = null;

	protected static String default_wsse_utility_namespace = null;

	/**
	 * Attribute names, index-aligned with signatureIdNamespaces: entry i of each list forms one
	 * pair.
	 */
	protected static ArrayList<String> signatureIds = new ArrayList<String>();

	protected static ArrayList<String> signatureIdNamespaces = new ArrayList<String>();

	protected static final String WSSE_UTILITY_ERROR = "The Namespace of the WS-Security utility Node does not match any of the valid Namespaces in "
			+ " store";
	static final String WSSE_ERROR = "The Namespace of the WS-Security Node does not match any of the valid Namespaces in store";
	static final String SOAPNS_ERROR = "The namespace is not a valid SOAP namespace,Please specify the namespace in the store: ";

	/**
	 * When set, each validating method throws this instead of doing its check.
	 */
	protected static FenlefenException error = null;

	public static String DEFAULT_WSSE_NAMESPACE = "http://schemas.xmlsoap.org/ws/2003/06/secext";

	public static String DEFAULT_WSSE_UTILITY_NAMESPACE = "http://schemas.xmlsoap.org/ws/2003/06/utility";

	public static String DEFAULT_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	public AbstractNamespaceProvider() {
	}

	/**
	 * Returns null until a subclass sets the default.
	 */
	public String getSOAPNamespace() {
		return default_soap_namespace;
	}

	public String getWSSENamespace() {
		return default_wsse_namespace;
	}

	public String getWSSEUtilityNamespace() {
		return default_wsse_utility_namespace;
	}

	public List<String> getSOAPNamespaces() {
		return soap_namespaces;
	}

	public List<String> getWSSENamespaces() {
		return wsse_namespaces;
	}

	public List<String> getWSUNamespaces() {
		return wsu_namespaces;
	}

	/**
	 * Accepts only URIs present in soap_namespaces; the message appends the rejected URI.
	 */
	public void assertValidSoapNamespace(String namespace)
			throws FenlefenException {
		if (error != null)
			throw error;

		if ((soap_namespaces == null) || (!soap_namespaces.contains(namespace)))
			throw new FenlefenException(SOAPNS_ERROR + namespace);
	}

	/**
	 * Maps a security namespace to its utility namespace, throwing for any namespace not in the
	 * map.
	 */
	public String getWSSEUtilityNamespace(String wsseNameSpace)
			throws FenlefenException {
		if (error != null)
			throw error;
		if (!wsse_namespaces_map.containsKey(wsseNameSpace))
			throw new FenlefenException(WSSE_ERROR);
		return wsse_namespaces_map.get(wsseNameSpace);
	}

	/**
	 * Reverse lookup from a utility namespace to its security namespace; unknown input throws with
	 * the WSSE_ERROR message.
	 */
	public String getWSSENamespace(String wsuNameSpace) throws FenlefenException {
		if (error != null)
			throw error;
		if (!wsu_namespaces_map.containsKey(wsuNameSpace))
			throw new FenlefenException(WSSE_ERROR);
		return wsu_namespaces_map.get(wsuNameSpace);
	}

	public String getWSSEUtilityNamespace(Node element)
			throws FenlefenException {
		if (error != null)
			throw error;
		// Validates the element's namespace first, so the lookup below always finds a key.
		String ws_namespace = checkWSSENamespace(element);
		return wsse_namespaces_map.get(ws_namespace);
	}

	public String checkWSSENamespace(Node wsseElement)
			throws FenlefenException {
		if (error != null)
			throw error;
		String ws_namespace = wsseElement.getNamespaceURI();
		// An element with no namespace URI fails the same way as an unknown one.
		if ((ws_namespace == null)
				|| (!wsse_namespaces_map.containsKey(ws_namespace)))
			throw new FenlefenException(WSSE_ERROR);
		return ws_namespace;
	}

	public boolean checkWSSENamespace(String ns) {
		if ((ns == null) || (!wsse_namespaces_map.containsKey(ns))) {
			return false;
		}
		return true;
	}

	public String checkWSUtilityNamespace(Node utilityElement)
			throws FenlefenException {
		if (error != null)
			throw error;
		String ws_utility_namespace = utilityElement.getNamespaceURI();
		// Accepts any utility namespace paired with some security namespace; checking the pair
		// against one specific security element is left to the two-node overload.
		if ((ws_utility_namespace == null)
				|| (!wsse_namespaces_map.containsValue(ws_utility_namespace)))
			throw new FenlefenException(WSSE_UTILITY_ERROR);
		return ws_utility_namespace;
	}

	public String checkWSUtilityNamespace(Node wsElement,
			Node utilityElement) throws FenlefenException {
		if (error != null)
			throw error;
		String ws_utility_namespace = checkWSUtilityNamespace(utilityElement);
		String mapping_utility_namespace = getWSSEUtilityNamespace(wsElement);
		// Example: a security element in DEFAULT_WSSE_NAMESPACE maps to
		// DEFAULT_WSSE_UTILITY_NAMESPACE. A utility element in another mapped utility namespace
		// passes the single check above but fails here.
		if (!ws_utility_namespace.equals(mapping_utility_namespace)) {
			String errMsg = "The mapped Utility name space for the wsse element "
					+ " from store is "
					+ mapping_utility_namespace
					+ " but the name space of the utility element passed was "
					+ ws_utility_namespace;
			Trace.error(errMsg);
			throw new FenlefenException(
					"The utility namespace not compatible with the security namespace");
		}

		return ws_utility_namespace;
	}

	public List<String> getSignatureIds() {
		return signatureIds;
	}

	public List<String> getSignatureIdNamespaces() {
		return signatureIdNamespaces;
	}
}
