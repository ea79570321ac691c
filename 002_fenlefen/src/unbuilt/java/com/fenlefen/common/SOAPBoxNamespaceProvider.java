/*
 * Loads namespace settings from namespace.cnf under the VDISTDIR system/conf directory and then
 * registers itself as the provider behind DefaultNamespace. Keys are a prefix plus a 1-based
 * index, and the entry with index 1 becomes each default. A missing file or a missing first key
 * falls back to the built-in constants. The static loaders read only the shared namespaces
 * properties and append to the inherited collections. Exceptions are printed and stored in error
 * instead of being thrown.
 */
package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SOAPBoxNamespaceProvider extends AbstractNamespaceProvider
{

	/*
	 * includes namespace definitions for SOAP,WSSE Protocol
	 */
	public static final String NAMESPACE_FILE = "namespace.cnf";
	
	/**
	 * This object is static, so every instance shares it, and each load adds keys to or overwrites
	 * keys already present.
	 */
	public static Properties namespaces = new Properties();
	
	// Prefixes of the namespace.cnf
	public static final String WSSE_NAMESPACE = "WSSE_NAMESPACE_";
	/**
	 * Keys are formed by appending the index, for example SOAP_NAMESPACE_1, SOAP_NAMESPACE_2.
	 */
	public static final String SOAP_NAMESPACE = "SOAP_NAMESPACE_";
	public static final String WSSE_UTILITY_NAMESPACE = "WSSE_UTILITY_NAMESPACE_";
	private static final String SIGNATURE_ID_SETTING = "signature.id.";
	private static final String SIGNATURE_ID_NAMESPACE_SETTING = "signature.id.namespace.";

	
	/**
	 * Read in namespace data from file.
	 */
	public void initialise() {
		File confDirectory = new File(Config.getVDir("VDISTDIR"), "system");
		confDirectory = new File(confDirectory, "conf");
		try {
			File file = new File(confDirectory, NAMESPACE_FILE);
			// Allow the default namespaces to be overridden by keys in the
			// namespace.cnf file if it exists.
			if (file.exists()) {
				// Keys in the file override the defaults below; with no file, the defaults stay in
				// force.
				namespaces.load(new FileInputStream(file));
			}
			// Read in soap and wsse namespaces.
			default_soap_namespace = namespaces.getProperty(SOAP_NAMESPACE
					+ "1", DEFAULT_SOAP_NAMESPACE).trim();
			// Each default is the index-1 key trimmed, or the constant when that key is absent.
			default_wsse_namespace = namespaces.getProperty(WSSE_NAMESPACE + "1",
					DEFAULT_WSSE_NAMESPACE).trim();
			default_wsse_utility_namespace = namespaces.getProperty(WSSE_UTILITY_NAMESPACE + "1",
					DEFAULT_WSSE_UTILITY_NAMESPACE).trim();
			loadSOAPNamespaces();
			loadWSSENamespaces();
			loadSignatureIds();
            // A WSSE pairing mismatch only sets error and breaks its loop, so registration still
            // happens with the pairs loaded before it.
            DefaultNamespace.setNamespaceProvider(this);
		}
		catch (Throwable t) {
			System.out.println("Failed to load the namespace file. Using  default namespaces");
			System.out.println(t.toString());
			error =  new FenlefenException(t.getMessage());
		}
	}
	
	/*
	 * Update the local Collection with the SOAPNamepaces defined in the namspaces.cnf
	 */
	private static void loadSOAPNamespaces()
	{
		String soap_namespace = null;
		int i = 1;
		// Without index 1, only the default is used, even if higher indexes exist; the loop also
		// stops at the first gap, so keys 1, 2 and 4 load only 1 and 2.
		if ( namespaces.getProperty(SOAP_NAMESPACE + "1")== null)
		{
			soap_namespaces.add( DEFAULT_SOAP_NAMESPACE);
			return;
		}
		while(  (soap_namespace = namespaces.getProperty(SOAP_NAMESPACE + i))!= null)
		{
			soap_namespaces.add( soap_namespace.trim());
			i++;
		}	
	}
	/*
	 * Update the local Collection with the WSSENamepaces defined in the namspaces.cnf
	 */
	private static void loadWSSENamespaces()
	{
		String wsse_namespace = null;
		int i = 1;
		// The fallback needs both index-1 keys missing; if only WSSE_UTILITY_NAMESPACE_1 is set,
		// the loop finds no WSSE_NAMESPACE_1 and adds nothing.
		if ( (namespaces.getProperty(WSSE_NAMESPACE + "1")== null) && 
				(namespaces.getProperty(WSSE_UTILITY_NAMESPACE + "1")==null))
		{
			wsse_namespaces_map.put(DEFAULT_WSSE_NAMESPACE, DEFAULT_WSSE_UTILITY_NAMESPACE);
			wsu_namespaces_map.put(DEFAULT_WSSE_UTILITY_NAMESPACE, DEFAULT_WSSE_NAMESPACE); 
			wsse_namespaces.add( DEFAULT_WSSE_NAMESPACE);
			wsu_namespaces.add(DEFAULT_WSSE_UTILITY_NAMESPACE);
			return;
		}
		while(  (wsse_namespace = namespaces.getProperty(WSSE_NAMESPACE + i))!= null)
		{
			String utilityNmspace =namespaces.getProperty(WSSE_UTILITY_NAMESPACE + i);
			// With WSSE keys 1 to 3 but utility keys only 1 and 2, pairs 1 and 2 are loaded, then
			// error is set and loading stops.
			if ( utilityNmspace == null)
			{
				String errorMsg ="Wrong number of namepace configured :" + WSSE_NAMESPACE  + i + " found but the matching " +
						WSSE_UTILITY_NAMESPACE + i +" not found,Please update the " + "namespaces.cnf";
				Trace.error(errorMsg);
				error=new FenlefenException(errorMsg);
				break;
			}
			wsse_namespaces_map.put(wsse_namespace.trim(), utilityNmspace.trim());
			wsu_namespaces_map.put(utilityNmspace.trim(), wsse_namespace.trim()); 
			wsse_namespaces.add(wsse_namespaces.size(), wsse_namespace.trim());
			wsu_namespaces.add(wsu_namespaces.size(), utilityNmspace.trim());
			i++;
		}
		
	}	
	
    /**
     * Loads signature IDs and signature namespaces.
     */
    private static void loadSignatureIds() {
        String signatureId = null;
        String signatureIdNamespace = null;
        int i = 1;
        String sigIdPropertyToLookup = SIGNATURE_ID_SETTING + i;
        String sigIdNamespacePropertyToLookup = SIGNATURE_ID_NAMESPACE_SETTING + i;
        while ((signatureId = namespaces.getProperty(sigIdPropertyToLookup)) != null) {
            // A missing namespace becomes an empty string so both lists stay the same length and
            // index-aligned.
            if ((signatureIdNamespace = namespaces.getProperty(sigIdNamespacePropertyToLookup)) == null) {
                signatureIdNamespace = "";
            }
            signatureIds.add(signatureId);
            signatureIdNamespaces.add(signatureIdNamespace);

            i++;
            sigIdPropertyToLookup = SIGNATURE_ID_SETTING + i;
            sigIdNamespacePropertyToLookup = SIGNATURE_ID_NAMESPACE_SETTING + i;
        }
        
        // debug output the signatures
        if (Trace.isDebugEnabled()) {
            // The debug lines add 1 to j so the printed indexes match the 1-based keys in the
            // file.
            for (int j = 0; j < signatureIds.size(); j++) {
                if (Trace.isDebugEnabled())
                    Trace.debug("DefaultNamespace: " + "signature.id." + (j+1) + "=" + signatureIds.get(j) + ", " + "signature.id.namespace." + (j+1)
                            + "=" + signatureIdNamespaces.get(j));
            }
        }
    }
}
