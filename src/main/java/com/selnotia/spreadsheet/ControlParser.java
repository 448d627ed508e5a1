/*
 * Reads a VML shape element into a FormControl. parseControl creates the control, registers it
 * with the book's drawing context and keeps the shape's serialized XML on the control. It then
 * hands the x:ClientData child to applyClientData, which copies the client-data children into the
 * control's ControlProps and ControlData and switches the control to list type when ObjectType is
 * List. setBook must run before parseControl, because the drawing context is taken from the stored
 * book. Style lengths are turned into pixels by parseDimension and convertToPixels at a fixed 96
 * dpi.
 */
package com.selnotia.spreadsheet;

import com.selnotia.opc.XmlHelper;
import com.selnotia.xml.XmlShape;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Parses VML shape elements into form controls
 *
 */
public class ControlParser extends VmlParser {
	/**
	 * applies data from client data to control
	 */
	@Override
	protected boolean applyClientData(Element elClientData, com.selnotia.drawing.Shape obj) {
		// Without client data nothing is applied and false is returned, and parseControl passes
		// that on as its result.
		if (elClientData == null)
			return false;

		Element e;
		FormControl control = (FormControl)obj;
		FormControl.ControlData cd = control.getControlData();
		ControlType ct = control.controlType;
		ControlProps cp = (ControlProps)control.getProperties();

		String sType = XmlHelper.getAttribute(elClientData, "ObjectType");
		// Only List changes the type, setting 18 on both controlType and subType; other object
		// types keep the subType 20 set by parseControl.
		if (sType.equalsIgnoreCase("List"))
			ct.type = control.subType = 18;

		// defaults
		cp.moveWithCells=true;
		// Both flags start true and are turned off only by a child whose text is present,
		// non-empty and not "true" in any letter case.
		cp.sizeWithCells=true;

		if ((e = XmlHelper.getChild(elClientData, "x:MoveWithCells")) != null) {
			String s = XmlHelper.getText(e);
			cp.moveWithCells=s==null||s.length()==0||s.equalsIgnoreCase("true");
		}
		if ((e = XmlHelper.getChild(elClientData, "x:SizeWithCells")) != null) {
			String s = XmlHelper.getText(e);
			cp.sizeWithCells=s==null||s.length()==0||s.equalsIgnoreCase("true");
		}

		if ((e = XmlHelper.getChild(elClientData, "x:FmlaLink")) != null) {
			control.setLinkFormula(XmlHelper.getText(e));
		}
		if ((e = XmlHelper.getChild(elClientData, "x:FmlaRange")) != null) {
			control.setRangeFormula(XmlHelper.getText(e));
		}
		if ((e = XmlHelper.getChild(elClientData, "x:Anchor")) != null) {
			applyAnchor(control,e);
		}

		if ((e = XmlHelper.getChild(elClientData, "x:AutoLine")) != null) {
			String s = XmlHelper.getText(e);
			cd.autoLine = s==null||s.length()==0||s.equalsIgnoreCase("true");
		}
		int sel=0,origSel=0;
		if ((e = XmlHelper.getChild(elClientData, "x:Sel")) != null) {
			// The Sel number is truncated to int before setSelection.
			sel=(int)XmlHelper.getNumber(e);
			cd.setSelection(sel,false);
			origSel=sel;
		}
		if ((e = XmlHelper.getChild(elClientData, "x:DropLines")) != null) {
			cd.setDropLines((int)XmlHelper.getNumber(e));
		}
		// Three-D is on by default; the mere presence of x:NoThreeD2 turns it off, whatever its
		// text.
		cd.setThreeD(true);
		if ((e = XmlHelper.getChild(elClientData, "x:NoThreeD2")) != null) {
			cd.setThreeD(false);
		}
		int sel_type = 0;
		// Multi maps to 1, Extend to 2, and anything else or a missing element to 0; the value is
		// used only when x:MultiSel is present.
		if ((e = XmlHelper.getChild(elClientData, "x:SelType")) != null) {
			String s = XmlHelper.getText(e);
			if (s.equalsIgnoreCase("Multi"))
				sel_type=1;
			else if (s.equalsIgnoreCase("Extend"))
				sel_type=2;
		}
		boolean[] vec=null;
		if ((e = XmlHelper.getChild(elClientData, "x:MultiSel")) != null) {
			String	s = XmlHelper.getText(e);
			s = s.trim();
			// MultiSel holds 1-based item numbers. vec[n-1] is set for each number, values below 1
			// are skipped, and the array grows to length n when n is not below its size. For
			// "1,3", vec starts with length 2 and vec[0] is set, then vec grows to length 3 and
			// vec[2] is set.
			String values[] = s.split(",");
			vec= new boolean[values.length];
			for (int k=0;k<values.length;k++){
				int j=Integer.parseInt(values[k].trim());
				if (j<1)
					continue;
				if (j<vec.length)
					vec[j-1]=true;
				else {
					boolean temp[]=new boolean[j];
					System.arraycopy(vec, 0, temp, 0, vec.length);
					vec=temp;
					vec[j-1]=true;
				}
			}
			cd.setMultiSelection(sel_type,vec);
		}
		return true;
	}

	public boolean parseControl(Element eShape, com.selnotia.drawing.Shape lastObj, XmlShape shape,String s) throws com.selnotia.util.ReadException {
		int shapeId=parseId(eShape);
		DrawingContext dc=book.getDrawings();

		ControlProps cp = new ControlProps(); 

		dc.getContainer().prepare(); 

		FormControl control=null;
		try {
			// A parsed id of -1 is treated as having no id, so the control is built from the fresh
			// properties instead; a constructor failure returns false.
			control=shapeId!=-1?new FormControl(book,shapeId):new FormControl(book,cp);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		control.setProperties(cp);
		// Defaults to 20; applyClientData switches it to 18 for list controls.
		control.subType = 20;
		control.init();
		
    	dc.add(control); 
    	dc.update(); 

		StringWriter stringWriter=new StringWriter();
    	try {
        	TransformerFactory transFactory = TransformerFactory.newInstance();
        	Transformer transport = transFactory.newTransformer();
        	DOMSource domSource = new DOMSource(eShape);
    		StreamResult sr=new StreamResult(stringWriter);
        	
        	transport.transform(domSource, sr);
        	String xml=stringWriter.toString();
        	// The transformer's output starts with an XML declaration, and everything through its
        	// closing ?> is dropped before storing. A transform failure is only printed, and
        	// parsing continues.
        	int k=xml.indexOf("?>");
        	String xml2=xml.substring(k+2);
        	control.setXml(xml2);
    	} catch(Exception ex) {
    		ex.printStackTrace();
		}

		if (XmlHelper.hasAttribute(eShape,"style"))
			parseStyle(XmlHelper.getAttribute(eShape,"style"), control);

		// set control specific properties
		boolean isApplied=true;
		Element eClientData=XmlHelper.getChild(eShape,"x:ClientData");
		isApplied = applyClientData(eClientData, control);

		return isApplied;
	}

	public com.selnotia.drawing.Shape setBook(Element root, BookHolder bh) {
		// Only stores the book holder that parseControl reads; no shape is built here, so null is
		// returned.
		this.book=bh;
		return null;
	}

	private void parseStyle(String styleAttribValue, com.selnotia.drawing.Shape obj) {
		ControlProps cp = (ControlProps)obj.getProperties();
		HashMap styles = parseStyleMap(styleAttribValue);

		int left = (int)parseDimension(styles, "margin-left");
		int top = (int)parseDimension(styles, "margin-top");
		int width = (int)parseDimension(styles, "width");
		int height = (int)parseDimension(styles, "height");

	}

	/**
	 * parses styles of form width:123px;height:123mm and converts
	 * to pixels
	 * @returns the number of desired pixels
	 */
	private double parseDimension(HashMap styles, String attributeName) {
		double result = 0.0D;
		Object valueObj = styles.get(attributeName);
		// A missing attribute yields 0.
		if (valueObj == null)
			return result;
		String value = (String)valueObj;
		String unit = "Pixel";

		// parse for px,mm,pt etc
		if (value.length() >= 2) {
			String end = value.substring(value.length() - 2);
			String endNumber = end.substring(0, 1);
			// check whether the value ends in a unit
			boolean isnumber = false;
			try {
				Double.parseDouble(endNumber);
				isnumber = true;
			} catch (Exception ex) {
			};
			if (!isnumber)
				value = value.substring(0, value.length() - 2);
			if (end != null) {
				if (end.equals("mm"))
					unit = "Millimeter";
				else if (end.equals("pt"))
					unit = "Point";
			}
		}
		
		double pixels = Double.parseDouble(value);
		pixels = convertToPixels(pixels, unit);
		return pixels; 
	}
	

	static int parseHAlign(String name) {
		int halign=0;
		// Maps unit names, ignoring case, to indices into the ratio table of convertToPixels; an
		// unknown name falls back to index 0.
		if (name.equalsIgnoreCase("Display"))
			halign = 0;
		else if (name.equalsIgnoreCase("Document"))
			halign = 1;
		else if (name.equalsIgnoreCase("Inch"))
			halign = 2;
		else if (name.equalsIgnoreCase("Millimeter"))
			halign = 3;
		else if (name.equalsIgnoreCase("Centimeter"))
			halign = 4;
		else if (name.equalsIgnoreCase("Pixel"))
			halign = 5;
		else if (name.equalsIgnoreCase("Point"))
			halign = 6;
		else if (name.equalsIgnoreCase("EMU"))
			halign = 7;
		return halign;
	}

	static double convertToPixels(double value, String unitString) {
		final double dpi=96.0;
		// 1/72 inches are in a point
		// 1/300 of an inch in a worksheet unit
		double[] unitRatios = {dpi/75.0, dpi/300.0, dpi, dpi/25.4, dpi/2.54, 1.0 , dpi/72, dpi/72/12700.0};
		int i=parseHAlign(unitString);
		return value*unitRatios[i];
	}
}
