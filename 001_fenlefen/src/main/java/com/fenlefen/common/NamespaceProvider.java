package com.fenlefen.common;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Contract that DefaultNamespace forwards to. The implementations shown fill their lists in
 * configured order, with the default namespace first.
 */
public interface NamespaceProvider {

	public abstract String getSOAPNamespace();
    
	public abstract String getWSSENamespace();

	public abstract String getWSSEUtilityNamespace();
	
	public abstract List<String> getSOAPNamespaces();
	
	public abstract List<String> getWSSENamespaces();
	
	public abstract List<String> getWSUNamespaces();
	
	public abstract void assertValidSoapNamespace(String namespace) throws FenlefenException;

	public abstract String getWSSEUtilityNamespace(String wsseNameSpace) throws FenlefenException;

	public abstract String getWSSENamespace(String wsseNameSpace) throws FenlefenException;
	
	public abstract String getWSSEUtilityNamespace(Node element) throws FenlefenException;
	
	/**
	 * isWSSENamespace treats a FenlefenException from this method as meaning "not a WSSE
	 * namespace".
	 */
	public abstract String checkWSSENamespace(Node wsseElement) throws FenlefenException;

	/**
	 * Checks if the namespace string supplied is a WSSE namespace nsurl
	 * 
	 * @param ns The namespace
	 * 
	 * @return Returns true if the namespace is a WSSE namespace.
	 */
	public abstract boolean checkWSSENamespace(String ns);
	

	public abstract String checkWSUtilityNamespace(Node utilityElement) throws FenlefenException;

	/**
	 * Checks if the supplied Node have  WSU namespace 
	 * @param wsElement
	 * @param utilityElement
	 * @throws FenlefenException
	 */
	public abstract String checkWSUtilityNamespace(Node wsElement , Node utilityElement) throws FenlefenException;
	
	/**
	 * Parallel to getSignatureIdNamespaces. The implementations shown add one entry to each list
	 * per signature ID, so indexes line up.
	 */
	public abstract List<String> getSignatureIds();
	
	/**
	 * An entry may be an empty string when no namespace was configured for that ID.
	 */
	public abstract List<String> getSignatureIdNamespaces();
}
