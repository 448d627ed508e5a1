/*
 * An RgbColor that also carries a kind, a packed rgb value, an optional name and a map of
 * ColorTransform modifiers, and writes itself as a DrawingML color element. writeTo picks the
 * element from colorType, emits the present modifiers in ColorTransform declaration order, and
 * then closes the outer element.
 */
package com.selnotia.style;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlWriter;

import java.util.HashMap;

public class TransformedColor extends RgbColor
{
	private int kind;
	public int rgb;

	public String colorName;

	public ColorType colorType;
	
	/**
	 * writeTo casts values for the valued transforms to Integer; gamma and invGamma are written
	 * with no value.
	 */
	public HashMap<ColorTransform, Object> modifiers = new 
		HashMap<ColorTransform, Object>();

	public TransformedColor()
	{
		super( 0 , 0 );
	}

	public TransformedColor( TransformedColor tc )
	{
		super( tc );
		this.kind = tc.kind;
		this.rgb = tc.rgb;
		this.colorName = tc.colorName;
		this.colorType = tc.colorType;
		
		// putAll copies the entries into this object's own map, while the values themselves are
		// shared.
		modifiers.putAll( tc.modifiers );
	}

	@Override
	public boolean equalsColor( RgbColor color )
	{
		if ( !( color instanceof TransformedColor ) )
			return false;
		TransformedColor tc = (TransformedColor)color;
		// Equality uses kind, rgb and the base comparison only.
		return ( ( kind == tc.kind ) &&
				( rgb == tc.rgb ) &&
				super.equalsColor( color ) );
	}
	
	@Override
	public String toString()
	{
		return "TransformColor(colorName=" + colorName + ",m_nRGB=" + rgb +
			")";
	}
	
	public void writeTo( XmlWriter writer )
	{
		int red = rgb;
		if ( colorType == ColorType.schemeClr ) {
			writer.startElement( "a:schemeClr" );
			writer.writeRawAttribute( "val", colorName );
		}
		else if ( colorType == ColorType.srgbClr ) {
			writer.startElement( "a:srgbClr" );

			writer.writeRawAttribute( "val",toHexString(
				(red & 0x00FFFFFF)));
		}
		else if ( colorType == ColorType.sysClr ) {
			writer.startElement( "a:sysClr" );
			writer.writeRawAttribute( "val", colorName );
			writer.writeRawAttribute( "lastClr",
				toHexString((red & 0x00FFFFFF)));
		}
		else if ( colorType == ColorType.prstClr ) {
			writer.startElement( "a:srgbClr" );

			writer.writeRawAttribute( "val",toHexString(
				(red & 0x00FFFFFF)));
		}
	 	else {
			writer.startElement( "a:srgbClr" );
			writer.writeRawAttribute( "val", toHexString(
				(red & 0x00FFFFFF)));
		}
		
		if ( modifiers.size() > 0 ) {	  
			for ( ColorTransform type : ColorTransform.values( ) ) {
				if (! modifiers.containsKey( type ))
					continue;
				switch ( type ) {
					case alpha:
					case tint:
					case shade:
					case satMod:
						case satOff:
					case lumMod:
						case lumOff: {
						String name =type.name();
						// A value that is not an Integer throws ClassCastException here.
						int parm = ((Integer)modifiers.get( type )).intValue();
						writer.startElement("a:" + name );
						writer.writeRawIntAttribute( "val", parm );
						writer.endElement();
						break;
					}
					case gamma:
					case invGamma:
						writer.startElement("a:" + type.name() );
						writer.endElement();
						break;
					default:
						break;
				}
			}
		}

		writer.endElement();
	}

	/**
	 * Masks to 24 bits and pads to six hex digits, so 255 comes out with four leading zeros.
	 */
	private String toHexString(int i) {
		i &= 0xFFFFFF;
		TextBuffer tb = new TextBuffer();
		tb.appendHexFixed( i, 6 );
		return tb.toString();
	}


}
