package com.selnotia.spreadsheet;

import com.selnotia.drawing.ImageData;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.TextShape;
import com.selnotia.opc.Relationship;

import java.awt.Dimension;
import java.io.StringWriter;

/**
 * Writes a picture of the sheet's picture list (such as a header or footer picture) as a VML
 * picture shape (shapetype 75), which VmlPictureImporter reads again. The image part is the one
 * SheetDrawingWriter.buildStringTable wrote for the picture; its relationship is added to the
 * drawing writer's relationships.
 */
public class TextShapeVmlWriter extends CellInfoFormatter {

	private static final String IMAGE_RELATIONSHIP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

	@Override
	public void writeHeader(StringWriter sw) {
		sw.write("<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\" path=\"m,l,21600r21600,l21600,xe\" filled=\"f\" stroked=\"f\">");
		sw.write("<v:stroke joinstyle=\"miter\"/>");
		sw.write("<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
		sw.write("<o:lock v:ext=\"edit\" aspectratio=\"t\"/>");
		sw.write("</v:shapetype>");
	}

	@Override
	public void write(StringWriter sw, Shape shape, SheetDrawingWriter drawingWriter) {
		TextShape picture = (TextShape) shape;
		ImageData image = picture.getClientData();
		if (image == null)
			return;

		// SheetDrawingWriter keeps the target of a relationship as its id, under its key.
		int number = drawingWriter.relationships.size() + 1;
		while (drawingWriter.relationships.containsId("rId" + number))
			number++;
		String relId = "rId" + number;
		drawingWriter.relationships.put(relId,
				new Relationship("/" + drawingWriter.getSheetName(image.imageIndex), IMAGE_RELATIONSHIP));

		// The size is kept in EMUs, 12700 to the point.
		Dimension size = picture.getImageSize();
		String name = picture.getName() != null ? picture.getName() : "_x0000_s" + picture.getShapeId();
		sw.write("<v:shape id=\"" + XmlSpreadsheetWriter.escapeXml(name) + "\" o:spid=\"_x0000_s" + picture.getShapeId()
				+ "\" type=\"#_x0000_t75\" style=\"position:absolute;margin-left:0;margin-top:0;width:"
				+ (size.width / 12700.0) + "pt;height:" + (size.height / 12700.0) + "pt;z-index:1\">");
		sw.write("<v:imagedata o:relid=\"" + relId + "\"/>");
		sw.write("<o:lock v:ext=\"edit\" rotation=\"t\"/>");
		if (image.rawRow != 0 && image.rawColumn != 0) {
			sw.write("<x:ClientData ObjectType=\"Pict\">");
			sw.write("<x:Row>" + (image.rawRow - 1) + "</x:Row>");
			sw.write("<x:Column>" + (image.rawColumn - 1) + "</x:Column>");
			sw.write("</x:ClientData>");
		}
		sw.write("</v:shape>");
	}
}
