/*
 * Holds a style's code, index, name, label and kind. writeTo fills a new StyleBuilder part with
 * the index, an underline style derived from kind, and a length-checked label and name. resolve
 * maps the code to a color palette.
 */
package com.selnotia.ss;

import com.selnotia.util.CodedException;

public class StyleSpec
{
	short code;
	int index;
	String name;
	String label;
	short kind;
	private boolean dirty=false;

	public StyleSpec()
	{
		// Defaults to code 18, index 0, no name or label and kind 0.
		this((short)18);
	}

	public StyleSpec(short code)
	{
		this(code,0);
	}

	public StyleSpec(short code,int index)
	{
		this(code,index,null,null,(short)0);
	}

	public StyleSpec(short code,int index,String name,String label,
			short kind)
	{
		this.code = code;
		this.index = index;
		this.name = name;
		this.label = label;
		this.kind = kind;
	}

	/**
	 * More than 15 characters throws CodedException 64, so a 16-character name fails; null or ""
	 * gives null.
	 */
	private static String checkLength(String string) throws CodedException
	{
		if (string != null && string.length() > 15)
		{
			throw new CodedException((short)64);
		}
		return string == null || string.length() == 0 ? null : string;
	}

	StyleBuilderPart writeTo(StyleBuilder style) throws CodedException
	{
		StyleBuilderPart part= style.newPart();
		part.setIndex(index);
		UnderlineStyle kind = UnderlineStyle.fromCode(this.kind);
		part.getInfo().setStyle(kind);
		part.getInfo().setLabel(checkLength(label));
		part.getInfo().setName(checkLength(name));
		return part;
	}

	ColorPalette resolve() throws CodedException
	{
		ColorPalette colorPalette = ColorPalette.fromCode(code);
		// An unknown code throws CodedException 45 instead of returning null.
		if (colorPalette == null)
			throw new CodedException((short)45);
		return colorPalette;
	}
}
