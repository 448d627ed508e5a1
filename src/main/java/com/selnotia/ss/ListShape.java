package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.opc.XmlHelper;
import com.selnotia.util.XlsException;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Reads a drop-down or list form control from its VML shape into the drawing of a sheet.
 */
public class ListShape extends ShapeParser
{
	/**
	 * Binds the parser to the sheet that the control is read into.
	 */
	public DrawingObject attach(Element ele, SheetContext sheet)
	{
		this.sheet = sheet;
		return null;
	}

	/**
	 * Adds a form-control shape to the sheet's drawing that keeps the element's xml, and applies
	 * the element's style and the options of its client data, the anchor among them.
	 */
	public boolean read(Element ele, DrawingObject shape, Hashtable media, String binary) throws XlsException
	{
		Drawing draw = sheet.getDrawing();
		Criteria control = new Criteria(sheet, new ShapeAnchor());
		draw.getOwner().prepareShapes();
		control.shapeType = getShapeType();
		control.init();
		draw.addShape(control);
		draw.refresh();

		StringWriter sw = new StringWriter();
		try
		{
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.transform(new DOMSource(ele), new StreamResult(sw));
			String xml = sw.toString();
			control.setShapeXml(xml.substring(xml.indexOf("?>") + 2));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		applyStyle(ele, control);
		return applyShapeOptions(XmlHelper.getChild(ele, "x:ClientData"), control);
	}

	/**
	 * The kind of shape the control is read into: 20, a form control.
	 */
	protected int getShapeType()
	{
		return 20;
	}
}
