package com.fenlefen.common.xml;

import com.fenlefen.common.crypto.CryptoConstants;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Specifies an Element location by namespace, name and index within the matching elements
 * 
 * See org.w3c.dom.Element#getElementsByTagNameNS(java.lang.String, java.lang.String) for
 * info on namespace and name
 */
public class ElementSpecifier {

	public final String namespace;
	public final String name;
	public final int index;
	public CryptoConstants.EncryptNodeType encryptNodeType;
	
	/**
	 * Find all elements in the DOM that match the name and namespace specified
	 * in the ctor. An index of 0 returns every match, otherwise only the
	 * match at that 1-based position is returned.
	 */
	public Collection<Element> search(Element start) {
		NodeList nodes = start.getElementsByTagNameNS(namespace, name);
		ArrayList<Element> list = new ArrayList<Element>();
		if (nodes.getLength() == 0) { 
			// fall back to a lookup without namespace when no namespace is given
			if (namespace == null || namespace.equals("")) {
				// Only when no namespace is given; with a namespace and no hits, nodes stays empty
				// and only the start-element check below remains.
				nodes = start.getElementsByTagName(name);
			}
			if (nodes.getLength() == 0) {
				// getElementsByTagNameNS searches descendants only, so start itself is tested
				// here. A match is returned alone, whatever index is.
				if (name.equals(start.getLocalName())) {
					if (namespace == null || namespace.equals("")) {
						list.add(start);
						return list;
					}
					
					if (namespace != null && !namespace.equals("")) {
						if (namespace.equals(start.getNamespaceURI())) {
							list.add(start);
							return list;
						}
					}
				}
			}
		}

		if (index == 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add((Element) nodes.item(i));
			}
		} else if (index <= nodes.getLength()) {
			// index is 1-based: index 2 with three matches returns item(1). An index above the
			// match count returns an empty list.
			int extractionIndex = index - 1;
			list.add((Element) nodes.item(extractionIndex));
		}
		return list;
	}

	public ElementSpecifier(String ns, String name, int idx, CryptoConstants.EncryptNodeType encryptNodeType) {
		namespace = ns;
		this.name = name;
		index = idx;
		this.encryptNodeType = encryptNodeType;
	}
}
