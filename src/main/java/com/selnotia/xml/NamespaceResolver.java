package com.selnotia.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The namespaces of a part: the default one, whose names bind to enum constants as they are,
 * and prefixed ones, whose names bind to constants named prefix_name.
 */
public class NamespaceResolver {

	private final String defaultNamespace;
	private final Map<String, String> prefixes = new HashMap<String, String>();

	public NamespaceResolver(String defaultNamespace) {
		this.defaultNamespace = defaultNamespace;
	}

	public void addNamespace(String prefix, String uri) {
		prefixes.put(uri, prefix);
	}

	public String getDefaultNamespace() {
		return defaultNamespace;
	}

	/**
	 * The prefix registered for uri, or null.
	 */
	public String getPrefix(String uri) {
		return prefixes.get(uri);
	}

	/**
	 * The name an enum constant has for the given name of the document: the local name in the
	 * default namespace (or in none), else the registered prefix, or the document's, then an
	 * underscore and the local name.
	 */
	public String bindingName(String uri, String documentPrefix, String localName) {
		if (uri == null || uri.length() == 0 || uri.equals(defaultNamespace))
			return localName;
		String prefix = prefixes.get(uri);
		if (prefix == null)
			prefix = documentPrefix;
		return prefix == null || prefix.length() == 0 ? localName : prefix + "_" + localName;
	}
}
