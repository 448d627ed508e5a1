/*
 * Holds namespace bindings as two parallel lists of prefixes and URIs, seeded with the xml and
 * xmlns bindings and then the default namespace. add appends without checking for duplicates and
 * returns this for chaining. Equality and hashCode depend on both lists in order and on mode,
 * which is 3 for an empty default URI and 2 otherwise.
 */
package com.selnotia.xmlio;

import java.util.ArrayList;
import java.util.List;

public final class NamespaceContext
{

	private final List names;

	private final List uris;

	private final int mode;

	public NamespaceContext()
	{
		this("");
	}

	public NamespaceContext( String defaultUri )
	{
		names = new ArrayList();
		uris = new ArrayList();
		add( "xml", "http://www.w3.org/XML/1998/namespace" );
		add( "xmlns", "http://www.w3.org/2000/xmlns/" );
		add( "", defaultUri );
		mode = defaultUri.length() <= 0 ? 3 : 2;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj.getClass() != getClass() )
		{
			return false;
		} else
		{
			NamespaceContext nsdecls = (NamespaceContext) obj;
			return names.equals( nsdecls.names ) && uris.equals( nsdecls.uris ) && mode == nsdecls.mode;
		}
	}

	@Override
	public int hashCode()
	{
		return (names.hashCode() ^ uris.hashCode()) + mode;
	}

	public NamespaceContext add( String prefix, String uri )
	{
		names.add( prefix );
		uris.add( uri );
		return this;
	}
}
