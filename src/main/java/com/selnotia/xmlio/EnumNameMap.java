/*
 * Maps XML local names to the constants of an enum class. Each constant answers to the part of its
 * name after the first underscore, so "W_p" answers to "p", while a name with a leading underscore
 * or none at all is used whole. Entries are keyed by namespace plus local name, with the namespace
 * empty throughout; the strict flag is only stored and reported.
 */
package com.selnotia.xmlio;

import java.util.HashMap;

public final class EnumNameMap
{
	private final HashMap map;
	private final boolean strict;
	private final Key lookupKey;

	EnumNameMap( Class enumClass, boolean strictMode )
	{
		map = new HashMap();
		lookupKey = new Key();
		Enum constants[] = (Enum[]) enumClass.getEnumConstants();
		strict = strictMode;
		Enum values[] = constants;
		int count = values.length;
		for( int n = 0; n < count; n++ )
		{
			Enum constant = values[n];
			String name = constant.name();
			// the XML name is the part after the first '_' unless it is leading
			int i = name.indexOf( '_' );
			String localName = i <= 0 ? name : name.substring( i + 1 );
			Key key = new Key( "", localName );
			// When two constants share a suffix, the later one replaces the earlier.
			map.put( key, constant );
		}

	}

	/**
	 * Overwrites the single shared lookupKey on each call; a null name throws NullPointerException
	 * in hashCode.
	 */
	public Enum lookup( String name )
	{
		return (Enum) map.get( lookupKey.set( "", name ) );
	}

	public boolean isStrict()
	{
		return strict;
	}

	public void release()
	{
	}

	protected void finalize()
	{
		release();
	}

	/**
	 * The hash is fixed in set as the XOR of both strings' hash codes, and equals compares it
	 * before the strings; a null namespace is stored as "".
	 */
	private static final class Key
	{

		private String namespace;
		private String localName;
		private int hash;

		Key set( String ns, String name )
		{
			namespace = ns == null ? "" : ns;
			localName = name;
			hash = namespace.hashCode() ^ localName.hashCode();
			return this;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals( Object obj )
		{
			if( obj == this )
			{
				return true;
			}
			if( obj.hashCode() != hash || !(obj instanceof Key) )
			{
				return false;
			} else
			{
				Key other = (Key) obj;
				return localName.equals( other.localName ) && namespace.equals( other.namespace );
			}
		}

		private Key()
		{
		}

		Key( String ns, String name )
		{
			this();
			set( ns, name );
		}
	}

}
