package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetDrawingWriter;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.opc.Relationships;
import com.selnotia.registry.SheetRecord;
import com.selnotia.registry.SheetRef;
import com.selnotia.xml.DomUtil;
import com.selnotia.xml.PackageReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Used to load shape from an Excel XLSX file. 
 */
public class VmlShapeReader {
  
    /** Points to the detailed workbook information of the current Excel file. */
    protected SheetImpl workbook;

    /**
     * Reads a picture object from *.vml file; always returns true.
     * 
     * @param pr PackageReader
     * @param e DOM Element
     * @param context SheetImpl
     * @param relations Relationships
     * @return boolean
     */
	public boolean loadImage(PackageReader pr, Element e, SheetImpl context, Relationships relations) {

		String pictureId = null;
		String pictureTitle = null;

		if (DomUtil.hasAttribute(e, "id"))
			pictureId = DomUtil.getAttribute(e, "id");

		Element ele = DomUtil.getChild(e, "v:imagedata");
		String imageRId = null;
		if (DomUtil.hasAttribute(ele, "o:relid"))
			imageRId = DomUtil.getAttribute(ele, "o:relid");
		if (DomUtil.hasAttribute(ele, "o:title"))
			pictureTitle = DomUtil.getAttribute(ele, "o:title");

		String picLoc = relations.getById(imageRId).getTarget();
		picLoc = PartNames.toPartName(picLoc);

		// If reading fails, the trace is printed and the picture is still added. image then stays
		// null if open failed, or stays the array sized from available() if a read failed.
		byte[] image = null;
		try (InputStream is = pr.open(picLoc)) {
			image = new byte[is.available()];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			// Reads in 2048-byte chunks until end of stream, because available() need not give the
			// full length.
			for(;;) {
				int l = is.read(buffer);
				if(l == -1) break;
				out.write(buffer, 0, l);
			}
			image = out.toByteArray();
			
		} catch (Exception f) {
			f.printStackTrace();
		}

		// The extension check is case-sensitive.
		boolean isMetafile = picLoc.endsWith(".emf")
				|| picLoc.endsWith(".wmf");

		SheetRecord pictureSheet = context.getDrawings().addSheet(pictureId, image, -1, isMetafile);
		if (pictureTitle != null)
			pictureSheet.setProperty((short) 0x0105, pictureTitle);

		return true;
	}

   /**
    * Records the shape id with type "75"; always returns null.
    * 
    * @param e Element. 
    * @param context SheetImpl
    * @param sw SheetDrawingWriter
    */
	public SheetRef registerShape(Element e, SheetImpl context, SheetDrawingWriter sw) {

		workbook = context;

		String id = DomUtil.getAttribute(e, "id");

		// Every registered shape id is mapped to "75".
		sw.shapeTypes.put(id, "75");

		return null;
	}
}
