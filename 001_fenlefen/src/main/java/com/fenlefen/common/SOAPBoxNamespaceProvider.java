/*
 * Loads namespaces from namespace.cnf in the system/conf directory under the VDISTDIR location
 * into the inherited static lists and maps, then installs itself behind DefaultNamespace.
 * initialise sets the three defaults from the keys numbered 1, falling back to the built-in
 * constants, and then calls three static loaders. Each loader walks numbered keys from 1 upward
 * and stops at the first missing number. When the file is absent, only the built-in defaults are
 * used; any Throwable is printed and kept in error rather than thrown.
 */
package com.fenlefen.common;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/** Reads the namespace.cnf file and sets the namespaces from it.
 * 
 */
public class SOAPBoxNamespaceProvider extends AbstractNamespaceProvider  {
		
	public static final String NAMESPACE_FILE = "namespace.cnf";
	/**
	 * Static, so properties loaded by an earlier initialise call stay in place when the file is
	 * read again.
	 */
	public static Properties namespaces = new Properties();
	public static final String WSSE_NAMESPACE = "WSSE_NAMESPACE_";
	public static final String SOAP_NAMESPACE = "SOAP_NAMESPACE_";
	public static final String WSSE_UTILITY_NAMESPACE = "WSSE_UTILITY_NAMESPACE_";
	private static final String SIGNATURE_ID_SETTING = "signature.id.";
	private static final String SIGNATURE_ID_NAMESPACE_SETTING = "signature.id.namespace.";
	
	 public void initialise() {

		File confDirectory = new File(Config.getVDir("VDISTDIR"), "system");
		confDirectory = new File(confDirectory, "conf");			
		// Try to read namespace cnf file
		try {

			File file = new File(confDirectory, NAMESPACE_FILE);

			if (file.exists())
			{
				try (FileInputStream fis = new FileInputStream(file)){
					namespaces.load(fis);
				}
			}

			// SOAP_NAMESPACE + 1 forms the key SOAP_NAMESPACE_1; whichever value is chosen, the
			// file value or the fallback, is trimmed.
			default_soap_namespace = namespaces.getProperty(SOAP_NAMESPACE + 1, DEFAULT_SOAP_NAMESPACE).trim();
			default_wsse_namespace = namespaces.getProperty(WSSE_NAMESPACE + 1, DEFAULT_WSSE_NAMESPACE).trim();
			default_wsse_utility_namespace = namespaces.getProperty(WSSE_UTILITY_NAMESPACE + 1, DEFAULT_WSSE_UTILITY_NAMESPACE).trim();

			
			loadSOAPNamespaces();
			loadWSSENamespaces();
	    	loadSignatureIds();
	    	
	    	// Reached only when nothing above threw; otherwise DefaultNamespace keeps its previous
	    	// provider.
	    	DefaultNamespace.setNamespaceProvider(this);
		}
		catch (Throwable t) {
			System.out.println("Failed to load the namespace file. Using  default namespaces");
			System.out.println(t.toString());
			error =new FenlefenException(t.getMessage());
			
		}
	}
	
	
	 private static void loadSOAPNamespaces() {
		 int i = 1;
		 String soap_namespace = null;
		 
		 if(namespaces.getProperty("SOAP_NAMESPACE_1") == null) {
			  soap_namespaces.add(DEFAULT_SOAP_NAMESPACE);
			  return;
		 }

		 
		 // Collects SOAP_NAMESPACE_1, _2 and so on until a number is missing: with keys _1, _2 and
		 // _4, only the first two are added.
		 while( (soap_namespace = namespaces.getProperty(SOAP_NAMESPACE + i)) != null )
		 {
			 soap_namespaces.add(soap_namespace.trim());
			 ++i;
		 }
		 
	 }
	 
   private static void loadWSSENamespaces() {
		int i = 1;
		String wsse_namespace = null;
		 //If there is no WSSE namespace, initialize to default and return	 
		if (namespaces.getProperty("WSSE_NAMESPACE_1") == null &&
				namespaces.getProperty("WSSE_UTILITY_NAMESPACE_1") == null) {
			wsse_namespaces_map.put(DEFAULT_WSSE_NAMESPACE, DEFAULT_WSSE_UTILITY_NAMESPACE);
			wsu_namespaces_map.put(DEFAULT_WSSE_UTILITY_NAMESPACE, DEFAULT_WSSE_NAMESPACE);
			wsse_namespaces.add(DEFAULT_WSSE_NAMESPACE);
			wsu_namespaces.add(DEFAULT_WSSE_UTILITY_NAMESPACE);
			return;
		}

		 // Each WSSE_NAMESPACE_i needs a matching WSSE_UTILITY_NAMESPACE_i; the first unmatched
		 // one records an error and ends the loop, and the pairs already added are kept.
		 while( (wsse_namespace = namespaces.getProperty(WSSE_NAMESPACE + i)) != null )
		 {
			 String utilityNmspace = namespaces.getProperty(WSSE_UTILITY_NAMESPACE + i);
			 if(utilityNmspace == null) {
				  String errorMsg = "Wrong number of namepace configured :"+WSSE_NAMESPACE +i+
						  " found but the matching "+WSSE_UTILITY_NAMESPACE+i+" not found,Please update the namespaces.cnf";
				  Trace.error(errorMsg);
				  error =new FenlefenException(errorMsg);
				  break;
			 }
			 utilityNmspace = utilityNmspace.trim();
			 wsse_namespaces_map.put(wsse_namespace.trim(), utilityNmspace);
			 wsu_namespaces_map.put(utilityNmspace, wsse_namespace.trim());
			 // add(size(), x) appends at the end, so both lists stay in key order and index n in
			 // one matches index n in the other.
			 wsse_namespaces.add(wsse_namespaces.size(), wsse_namespace.trim());
			 wsu_namespaces.add(wsu_namespaces.size(), utilityNmspace);
			 ++i;
		 }
	 }

	private static void loadSignatureIds() {
		int i = 1;
		String sigIdPropertyToLookup = SIGNATURE_ID_SETTING + i;
		String sigIdNamespacePropertyToLookup = SIGNATURE_ID_NAMESPACE_SETTING + i;
		String signatureId = null;
		String signatureIdNamespace = null;
		 
		 // Keys are matched exactly, so signature.id.namespace.1 is not read as a signature ID
		 // even though it starts with signature.id. The ID values are stored untrimmed, unlike the
		 // namespaces above.
		 while( (signatureId = namespaces.getProperty(sigIdPropertyToLookup)) != null )
		 {
		     // Note: signature id namespace property is optional and defaults to an empty string
			 signatureIdNamespace = namespaces.getProperty(sigIdNamespacePropertyToLookup);
		     if (signatureIdNamespace == null) {
		       signatureIdNamespace = "";				 
		     }
			 signatureIds.add(signatureId);
			 signatureIdNamespaces.add(signatureIdNamespace);
			 ++i;
			 sigIdPropertyToLookup = SIGNATURE_ID_SETTING + i;
			 sigIdNamespacePropertyToLookup = SIGNATURE_ID_NAMESPACE_SETTING + i;
		 }		
		 
		 // The printed key numbers are j+1, the same numbering the loop above used to read them.
		 if (Trace.isDebugEnabled()) {
		   // Dump properties and list results of parsing
		   for (int j=0; j < signatureIds.size(); j++) {
			   if (Trace.isDebugEnabled()) {
			       Trace.debug("DefaultNamespace: " + SIGNATURE_ID_SETTING + (j+1) + "=" + signatureIds.get(j) + ", " + 
			    		  SIGNATURE_ID_NAMESPACE_SETTING + (j+1) + "=" + signatureIdNamespaces.get(j));
			   }
		   }	
		 }
	 }
}
