/*
 * Fills the shared tables of AbstractNamespaceProvider with fixed values. The SOAP 1.1 and 1.2
 * envelope namespaces are added, along with one security/utility pair and three ID attribute
 * names. The first instance built does the filling and registers itself with DefaultNamespace.
 * Later instances find the tables already populated and return at once.
 */
package com.fenlefen.common;

import java.util.ArrayList;
import java.util.HashMap;

public class ConstantNamespaceProvider extends AbstractNamespaceProvider {
	public ConstantNamespaceProvider() {
		// The guard reads shared static state, so the tables are rebuilt and the provider
		// registered only while no security namespace has been loaded.
		if (wsse_namespaces.size() != 0)
			return;
		// Fresh collections replace the inherited ones before filling, so no earlier entries
		// survive.
		wsse_namespaces_map = new HashMap();
		wsu_namespaces_map = new HashMap();
		wsse_namespaces = new ArrayList();
		soap_namespaces = new ArrayList<String>();
		wsu_namespaces = new ArrayList();
		default_wsse_namespace = null;
		default_soap_namespace = null;
		default_wsse_utility_namespace = null;
		signatureIds = new ArrayList();
		signatureIdNamespaces = new ArrayList();

		updateSoapNamespace();

		updateWsseNamespaces();

		updateSigIds();

		// Only the instance that filled the tables is registered.
		DefaultNamespace.setNamespaceProvider(this);
	}

	private void updateSoapNamespace() {
		default_soap_namespace = DEFAULT_SOAP_NAMESPACE;
		// The SOAP 1.1 namespace is both the default and the first accepted entry; the SOAP 1.2
		// namespace is also accepted.
		soap_namespaces.add(DEFAULT_SOAP_NAMESPACE);
		soap_namespaces
				.add("http://www.w3.org/2003/05/soap-envelope");
	}

	private void updateWsseNamespaces() {
		if (wsse_namespaces.size() != 0)
			return;
		// Both maps get the same pair in opposite directions, so either lookup finds the other
		// namespace.
		wsse_namespaces_map.put(DEFAULT_WSSE_NAMESPACE,
				DEFAULT_WSSE_UTILITY_NAMESPACE);

		wsu_namespaces_map.put(DEFAULT_WSSE_UTILITY_NAMESPACE,
				DEFAULT_WSSE_NAMESPACE);
		wsse_namespaces.add(DEFAULT_WSSE_NAMESPACE);
		wsu_namespaces.add(DEFAULT_WSSE_UTILITY_NAMESPACE);
		default_wsse_namespace = DEFAULT_WSSE_NAMESPACE;
		default_wsse_utility_namespace = DEFAULT_WSSE_UTILITY_NAMESPACE;
	}

	private void updateSigIds() {
		// Each attribute name is added together with an empty namespace at the same index, keeping
		// the two lists aligned.
		signatureIds.add("Id");
		signatureIdNamespaces.add("");

		signatureIds.add("ID");
		signatureIdNamespaces.add("");

		signatureIds.add("AssertionID");
		signatureIdNamespaces.add("");
	}
}
