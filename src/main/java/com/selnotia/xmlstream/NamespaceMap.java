package com.selnotia.xmlstream;

import com.selnotia.xml.NamespaceResolver;

/**
 * The namespaces of a part read by an {@link XmlEventReader}.
 */
public class NamespaceMap extends NamespaceResolver {

	public NamespaceMap(String defaultNamespace) {
		super(defaultNamespace);
	}
}
