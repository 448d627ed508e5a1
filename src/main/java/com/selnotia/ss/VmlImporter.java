/*
 * Turns VML elements into sheet shapes. captureElement stores a shapetype element's serialized XML
 * in ctx.extraTables under its id. importShape later looks that XML up by the shape's type
 * attribute minus its first character, so shapetypes must be captured before the shapes that refer
 * to them. Checkbox, drop and list objects go to their own shape classes. Any other element
 * becomes a Criteria shape in the drawing that keeps its own XML and then has its style, image
 * data, client data and textbox read.
 */
package com.selnotia.ss;

import com.selnotia.opc.Relationship;
import com.selnotia.opc.XmlHelper;
import com.selnotia.spreadsheet.SheetDrawingWriter;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.util.XlsException;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class VmlImporter
{
	public void captureElement(Element ele,SheetContext sheet,SheetDrawingWriter ctx) throws XlsException
	{
		String id = XmlHelper.getAttribute(ele,"id");
		sheet.getDrawing();
		
		// Every captured id is recorded with the type string "201".
		ctx.shapeTypes.put(id,"201");
		
		StringWriter sw = new StringWriter();
		// Serialization errors are printed and swallowed, leaving the id with a shape type but no
		// stored XML.
		try
		{					
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.transform(new DOMSource(ele),new StreamResult(sw));
			String xml = sw.toString();
			// Keeps only what follows the "?>" of the declaration the transformer writes, so the
			// stored text is the element markup alone.
			xml = xml.substring(xml.indexOf("?>")+2);
			ctx.extraTables.put(id,xml);
			
		}catch (Exception ex){ex.printStackTrace();}
		
		
	}
	public void importShape(Element ele,SheetContext sheet,Hashtable media,SheetDrawingWriter ctx) throws XlsException
	{		
		String id = XmlHelper.getAttribute(ele,"type");
		
		// The reference's first character is dropped, so "#_x0000_t201" looks up "_x0000_t201".
		if(id != null)
			id = id.substring(1);
		
		String ot = getObjectType(ele);
		
		if(ot != null)
		{
			// Matched case-insensitively; these return before the Criteria shape is built.
			if(ot.equalsIgnoreCase("Checkbox"))
			{
				CheckboxShape cb = new CheckboxShape();
				cb.attach(ele,sheet);
				cb.read(ele,null,null,null);
				return;
			}else if(ot.equalsIgnoreCase("Drop") || ot.equalsIgnoreCase("List"))
			{
				ListShape ls = new ListShape();
				ls.attach(ele,sheet);
				ls.read(ele,null,null,null);
				return;
			}
		}
			
		Drawing draw = sheet.getDrawing();
		ShapeAnchor sa = new ShapeAnchor();
		draw.getOwner().prepareShapes();
		Criteria shape = new Criteria(sheet,sa);
		shape.init();

		draw.addShape(shape);
		draw.refresh();
		shape.shapeType = 20;
		
		StringWriter sw = new StringWriter();
		try
		{					
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.transform(new DOMSource(ele),new StreamResult(sw));
			String xml = sw.toString();
			xml = xml.substring(xml.indexOf("?>")+2);
			shape.setShapeXml(xml);
			
			// Reuses the shapetype XML that captureElement stored when the stripped type id
			// matches.
			if(id != null && ctx.extraTables.containsKey(id))
				shape.setShapeTypeXml((String)ctx.extraTables.get(id));
				
		}catch (Exception ex){ex.printStackTrace();}
		
		// Run after the raw XML is stored; applyClientData sets the anchor and may replace the
		// shape type.
		applyStyle(shape,ele);
		applyOptions(shape,ele);
		applyImageData(shape,ele,media);
		applyClientData(shape,ele);
		applyTextbox(shape,ele);
	}
	private void applyImageData(Criteria shape,Element ele,Hashtable media)
	{
		Element imgEle = XmlHelper.getChild(ele,"v:imagedata");
		if(imgEle == null)
			return;
			
		// Only o:relid is read; the relationship stored under it in media goes into the shape's
		// images under the same id.
		String relId = XmlHelper.getAttribute(imgEle,"o:relid");
		if(relId != null)
		{
			Relationship img = (Relationship)media.get(relId);
			shape.getImages().put(relId,img);
		}
	}
	private String getObjectType(Element ele)
	{
		Element clientData = XmlHelper.getChild(ele,"x:ClientData");
			
		if(clientData == null)
			return null;
			
		String type = XmlHelper.getAttribute(clientData,"ObjectType");
		
		return type;
	}
	private void applyTextbox(Criteria shape,Element ele)
	{
		Element textBox = XmlHelper.getChild(ele,"v:textbox");
		if(textBox == null)
			return;
		
		String styleStr = XmlHelper.getAttribute(textBox,"style");
		Hashtable style = parseStyle(styleStr);
		
		applyLayoutFlow(shape,style);
		
	}
	private void applyLayoutFlow(Criteria shape,Hashtable style)
	{
		String layoutVal = (String)style.get("mso-layout-flow-alt");
	
		String flow = (String)style.get("layout-flow");
		if(layoutVal == null && flow != null && flow.equalsIgnoreCase("vertical"))
		{
		}
	}
	private void applyClientData(Criteria shape,Element ele)
	{
		Element clientData = XmlHelper.getChild(ele,"x:ClientData");
		Element subEle;
		if(clientData == null)
			return;
		
		String type = XmlHelper.getAttribute(clientData,"ObjectType");
		if(type != null)
		{
			ShapeProperties props = shape.properties;
			// Only a Checkbox object type gets type 11, on both the shape and its properties;
			// Button and any other type keep 20.
			if(!type.equalsIgnoreCase("Button") && type.equalsIgnoreCase("Checkbox"))
			{
				shape.shapeType = 11;
				props.shapeType = 11;
			}
		}
		
		subEle = XmlHelper.getChild(clientData,"x:MoveWithCells");
		subEle = XmlHelper.getChild(clientData,"x:SizeWithCells");
		
		subEle = XmlHelper.getChild(clientData,"x:Anchor");
		applyAnchor(shape,subEle);
		
		subEle = XmlHelper.getChild(clientData,"x:TextHAlign");
		subEle = XmlHelper.getChild(clientData,"x:TextVAlign");
		
	}
	/**
	 * Same arithmetic as ShapeParser.convertSizes: for bottom 20 and bottomHeight 720 the divisor
	 * is 720/1440*96 = 48, and 5120/48 is stored as 106; a zero measured size gives 0.
	 */
	public void convertSizes(ShapeAnchor anchor,DoubleRect newSize,IntRect oldAnchor)
	{
		if(newSize.leftWidth == 0)
			anchor.dx1 = (short)0;
		else
			anchor.dx1 = (short)((oldAnchor.left*1024.0)/(int)((newSize.leftWidth/1440.0)*96.0));
		
		if(newSize.rightWidth == 0)
			anchor.dx2 = (short)0;
		else
			anchor.dx2 = (short)((oldAnchor.right*1024.0)/(int)((newSize.rightWidth/1440.0)*96.0));
			
		if(newSize.topHeight == 0)
			anchor.dy1 = (short)0;
		else
			anchor.dy1 = (short)((oldAnchor.top*256.0)/((newSize.topHeight/1440.0)*96.0));
		
		if(newSize.bottomHeight == 0)
			anchor.dy2 = (short)0;
		else
			anchor.dy2 = (short)(((long)(oldAnchor.bottom*256.0))/((newSize.bottomHeight/1440.0)*96.0));
		
	}
	/**
	 * Parses the eight-entry anchor text as ShapeParser.applySize does: entries 0, 2, 4 and 6 set
	 * the cells and entries 1, 3, 5 and 7 go to setBounds in that order; any failure is printed
	 * and swallowed.
	 */
	private void applyAnchor(Criteria shape,Element ele)
	{		
		try
		{
			String ancStr = XmlHelper.getText(ele);
			
			ancStr = ancStr.trim();
			String[] parts = ancStr.split(",");
				
			ShapeAnchor anchor = (ShapeAnchor)shape.getAnchor();
			
			int left = Integer.parseInt(parts[2].trim());
			int top = Integer.parseInt(parts[0].trim());
			int right = Integer.parseInt(parts[6].trim());
			int bottom = Integer.parseInt(parts[4].trim());
			
			anchor.setRow1(left);
			anchor.setCol1(top);
			anchor.setRow2(right);
			anchor.setCol2(bottom);
			
			IntRect oldAnchor = new IntRect();
			short rightC = (short)Integer.parseInt(parts[3].trim());
			short leftC = (short)Integer.parseInt(parts[1].trim());
			short leftOffset = (short)Integer.parseInt(parts[7].trim());
			short rightOffset = (short)Integer.parseInt(parts[5].trim());
			
			oldAnchor.setBounds(leftC,rightC,rightOffset,leftOffset);
			
			// The drawing measures the anchor after its cells are set, and convertSizes rescales
			// the offsets against those sizes.
			DoubleRect newSize = new DoubleRect();
			((Drawing)shape.drawing).measure(anchor,newSize);
			convertSizes(anchor,newSize,oldAnchor);
			
			
			shape.setAnchor(anchor);
		
				
		}catch (Exception ex){ex.printStackTrace();}
	}
	private void applyOptions(Criteria shape,Element ele)
	{
		
		
	}
	private void applyStyle(Criteria shape,Element ele)
	{
		String styleStr = XmlHelper.getAttribute(ele,"style");
		Hashtable style = parseStyle(styleStr);
		
		applyVisibility(shape,style);
	}
	private void applyVisibility(Criteria shape,Hashtable style)
	{
		String visible = (String)style.get("visibility");
	}
	/**
	 * Same parsing as ShapeParser.parseStyle but into a Hashtable; null gives an empty table and a
	 * repeated name keeps its last value.
	 */
	private Hashtable parseStyle(String styleStr)
	{
		Hashtable style = new Hashtable();
		
		if(styleStr == null)
			return style;
		
		String[] parts = styleStr.split(";");
		
		for(int i= 0; i < parts.length; i++)
		{
			String pair = parts[i];
			int sep = pair.indexOf(':');
			if(sep < 0)
				continue;
			String name = pair.substring(0,sep).trim();
			String value = pair.substring(sep+1).trim();
			
			style.put(name,value);
		}
		
		return style;
	}
	
}
