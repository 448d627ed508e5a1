package com.selnotia.l;

import com.selnotia.xml.NamespaceResolver;

/**
 * The namespaces of a part read by an {@link XmlReader}.
 */
public class NamespaceMap extends NamespaceResolver {

	public NamespaceMap(String defaultNamespace) {
		super(defaultNamespace);
	}
}
