package com.selnotia.spreadsheet;

import com.selnotia.drawing.ImageData;
import com.selnotia.drawing.TextShape;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.util.XlsException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads the pictures of a VML drawing (shapetype 75), such as the pictures of the page headers
 * and footers, into the picture list of the sheet (SheetImpl.getValidations). TextShapeVmlWriter
 * writes them back.
 */
public class VmlPictureImporter {

	/**
	 * Records the id of a picture shapetype, so that the shapes of that type are read as pictures.
	 */
	public void storeShapeXml(Element node, SheetImpl sheet, SheetDrawingWriter writer) throws XlsException {
		String id = XmlHelper.getAttribute(node, "id");
		writer.shapeTypes.put(id, "75");
	}

	/**
	 * Adds the picture of a v:shape to the sheet: the image part its v:imagedata refers to, the
	 * shape id as the picture's name, its size from the style, and the cell of its client data.
	 * A picture whose image part cannot be found is left out.
	 */
	public void importImage(PackageStore packageStore, Element node, SheetImpl sheet, Relationships rels)
			throws XlsException {
		Element imageData = XmlHelper.getChild(node, "v:imagedata");
		if (imageData == null || rels == null)
			return;
		String relId = XmlHelper.getAttribute(imageData, "o:relid");
		Relationship rel = relId != null ? rels.getById(relId) : null;
		if (rel == null)
			return;
		// SheetDrawingWriter.loadRelationships keeps the target of a relationship as its id.
		String path = OoxmlPartBase.resolvePartPath("xl/drawings/", rel.getId());
		byte[] bytes = readPart(packageStore, path);
		if (bytes == null)
			return;

		ImageData image = new ImageData(bytes);
		image.setPath(path);
		Element clientData = XmlHelper.getChild(node, "x:ClientData");
		if (clientData != null) {
			Element row = XmlHelper.getChild(clientData, "x:Row");
			Element column = XmlHelper.getChild(clientData, "x:Column");
			if (row != null && column != null) {
				image.rawRow = Integer.parseInt(XmlHelper.getText(row).trim()) + 1;
				image.rawColumn = Integer.parseInt(XmlHelper.getText(column).trim()) + 1;
			}
		}

		TextShape picture = sheet.getValidations().createBasicShape(new ControlAnchor());
		picture.setImage(image);
		picture.setName(XmlHelper.getAttribute(node, "id"));
		String style = XmlHelper.getAttribute(node, "style");
		if (style != null) {
			double width = 0, height = 0;
			for (String item : style.split(";")) {
				int colon = item.indexOf(':');
				if (colon < 0)
					continue;
				String name = item.substring(0, colon).trim();
				String value = item.substring(colon + 1).trim();
				if (name.equals("width"))
					width = points(value);
				else if (name.equals("height"))
					height = points(value);
			}
			if (width > 0 && height > 0)
				picture.setSizePixels((int) Math.round(width * 96 / 72), (int) Math.round(height * 96 / 72));
		}
	}

	/**
	 * A length of a VML style in points; a value in pixels ("px") is turned into points.
	 */
	private static double points(String value) {
		try {
			if (value.endsWith("pt"))
				return Double.parseDouble(value.substring(0, value.length() - 2));
			if (value.endsWith("px"))
				return Double.parseDouble(value.substring(0, value.length() - 2)) * 72 / 96;
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static byte[] readPart(PackageStore packageStore, String path) {
		try {
			InputStream in = packageStore.openPart("/" + path);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
