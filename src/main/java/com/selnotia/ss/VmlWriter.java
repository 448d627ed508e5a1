/*
 * Writes shapes that VmlImporter built: stored shapetype and shape markup are emitted verbatim.
 * writeShapeType always writes a short fixed shapetype, while writeShape falls back to a fuller
 * built-in one.
 */
package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.spreadsheet.SheetDrawingWriter;

import java.io.StringWriter;

/** 
 * Writes a shape out from the raw xml kept on the shape object,
 * using a default shape type when none was kept.
 */
public class VmlWriter extends ShapeXmlWriter
{
	@Override
	public void writeShapeType(StringWriter sw)
	{
		sw.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" />");
	}
	@Override
	public void writeShape(StringWriter sw,DrawingObject shape,SheetDrawingWriter ctx)
	{
		// The shape must be a Criteria, or the cast throws ClassCastException.
		Criteria vml = (Criteria)shape;
		String raw = vml.getShapeTypeXml();
		if(raw != null)
		{
			sw.write(raw);
		}
		else
		{
		String shapeTypeXml = "<v:shapetype coordsize=\"21600,21600\" id=\"_x0000_t201\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" xmlns:v=\"urn:schemas-microsoft-com:vml\"><v:stroke joinstyle=\"miter\"/><v:path fillok=\"f\" o:connecttype=\"rect\" o:extrusionok=\"f\" shadowok=\"f\" strokeok=\"f\"/><o:lock shapetype=\"t\" v:ext=\"edit\"/></v:shapetype>";
		
		sw.write(shapeTypeXml);
		}
		
		raw = vml.getShapeXml();
		// A shape with no stored XML contributes only its shapetype.
		if(raw != null)
		{
			sw.write(raw);
		}
		return;
	}
}
