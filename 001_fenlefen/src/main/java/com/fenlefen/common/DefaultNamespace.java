/*
 * Gives static access to namespace lookups by forwarding every call to the one NamespaceProvider
 * held in base. Until a provider is registered through setNamespaceProvider, calls go to a
 * ConstantNamespaceProvider. Each of the two providers here registers itself once its loading
 * finishes without an exception, so callers see whichever one registered last.
 */
package com.fenlefen.common;

import java.util.List;

import org.w3c.dom.Node;

public class DefaultNamespace {

	/**
	 * Public and static, so replacing it here or through setNamespaceProvider changes the answers
	 * for every caller in the process at once.
	 */
	public static NamespaceProvider base = new ConstantNamespaceProvider();
	
	/**
	 * Takes effect for all later calls, including calls on other threads that read base after the
	 * assignment.
	 */
	public  static void setNamespaceProvider(NamespaceProvider baseNS) {
		base = baseNS;
	}

	public static String getSOAPNamespace() {
    	return base.getSOAPNamespace();
    }
    
	public static String getWSSENamespace() {
    	return base.getWSSENamespace();
    }

	public static String getWSSEUtilityNamespace() {
    	return base.getWSSEUtilityNamespace();
    }
	
	public static List<String> getSOAPNamespaces() {
		return base.getSOAPNamespaces();
	}
	
	public static List<String> getWSSENamespaces() {
		return base.getWSSENamespaces();
	}
	
	public static List<String> getWSUNamespaces() {
		return base.getWSUNamespaces();
	}
	
	public static void assertValidSoapNamespace(String namespace) throws FenlefenException {
    	base.assertValidSoapNamespace(namespace);
    }

	public static String getWSSEUtilityNamespace(String wsseNameSpace) throws FenlefenException {
		return base.getWSSEUtilityNamespace(wsseNameSpace);
	}

	public static String getWSSENamespace(String wsseNameSpace) throws FenlefenException {
		return base.getWSSENamespace(wsseNameSpace);
	}
	
	public static String getWSSEUtilityNamespace(Node element) throws FenlefenException {
		return base.getWSSEUtilityNamespace(element);
	}
	
	/**
	 * Unlike the String overload below, which answers true or false, this one returns a String and
	 * reports failure by throwing FenlefenException.
	 */
	public static String checkWSSENamespace(Node wsseElement) throws FenlefenException {
		return base.checkWSSENamespace(wsseElement);
	}

	/**
	 * Checks if the namespace string supplied is a WSSE namespace nsurl
	 * 
	 * @param ns The namespace
	 * 
	 * @return Returns true if the namespace is a WSSE namespace.
	 */
	public static boolean checkWSSENamespace(String ns) {
		return base.checkWSSENamespace(ns);
	}	
	
	public static boolean isWSSENamespace(Node wsseElement) {
		// Turns the Node check into a yes/no answer: a FenlefenException from checkWSSENamespace
		// means false, while any other exception still reaches the caller.
		try {
			base.checkWSSENamespace(wsseElement);
			return true;
		} catch (FenlefenException ex) { }
		return false;
	}

	public static String checkWSUtilityNamespace(Node utilityElement) throws FenlefenException {
		return base.checkWSUtilityNamespace(utilityElement);
	}

	/**
	 * Checks if the supplied Node have  WSU namespace 
	 * @param wsElement
	 * @param utilityElement
	 * @throws FenlefenException
	 */
	public static String checkWSUtilityNamespace(Node wsElement , Node utilityElement) throws FenlefenException {
		return base.checkWSUtilityNamespace(wsElement , utilityElement);
	}
	
	public static List<String> getSignatureIds() {
		return base.getSignatureIds();
	}
	
	public static List<String> getSignatureIdNamespaces() {
		return base.getSignatureIdNamespaces();
	}	
	
}
