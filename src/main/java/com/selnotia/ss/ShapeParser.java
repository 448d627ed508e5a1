/*
 * Reads the options of a VML shape element into a DrawingObject. applyShapeOptions sets the move
 * and size flags, text lock and text alignment, and passes the anchor to applySize. applySize
 * splits the anchor text on commas, sets the anchor cells and has the drawing measure the anchor,
 * then convertSizes rescales the offsets. applyTextStyle and applyFontFace replace the font and
 * text of the shape's first run. onShapeOptions, applyFlags and applyExtra have empty bodies here
 * and do nothing unless overridden.
 */
package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.model.Alignment;
import com.selnotia.model.Font;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.util.EngineContext;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ShapeParser
{
	/**
	 * Must be assigned before applyFontFace runs, which reaches the book through it.
	 */
	protected SheetContext sheet;
	
	/**
	 * Parses the digits after the first "_s" in the id attribute, so "_x0000_s1025" yields 1025;
	 * an id without "_s", a missing attribute or non-numeric text yields -1.
	 */
	public int parseShapeId(Element ele)
	{
		int defaultId = 1025;
		try
		{
			String attrName = "id";
			String spid = XmlHelper.getAttribute(ele,attrName);
			
			int index = spid.indexOf("_s");
			if (index == -1)
				return -1;
			
			spid = spid.substring(index + 2);
			if(spid == null)
			{
				return -1;
			}
			
			return  Integer.parseInt(spid);
		}catch (Exception ex)
		{
			return -1;
		}
	}
	protected boolean applyShapeOptions(Element ele,DrawingObject shape)
	{
		TextFormat tf = shape.textFormat;
		Element subEle;
		String attrVal;
		
		// A shape with no text format gets one first, so tf is non-null for the lock and alignment
		// steps below.
		if (tf == null)
		{
			shape.createTextFormat();
			tf = shape.textFormat;
		}
			
		// The anchor must be a ShapeAnchor, or the cast throws ClassCastException.
		ShapeAnchor sa = (ShapeAnchor)shape.getAnchor();
		// Both flags default to true when the element has no matching child.
		sa.moveWithCells = true;
		sa.sizeWithCells = true;
		
		subEle = XmlHelper.getChild(ele,"x:MoveWithCells");
		if(subEle != null)
		{
			attrVal = XmlHelper.getText(subEle);
			// Empty text or "true" in any case gives true; "False", "0" or any other text gives
			// false.
			sa.moveWithCells = (attrVal == null || attrVal.length() == 0 || attrVal.equalsIgnoreCase("true"));
		}
		
		subEle = XmlHelper.getChild(ele,"x:SizeWithCells");
		if(subEle != null)
		{
			attrVal = XmlHelper.getText(subEle);
			sa.sizeWithCells = (attrVal == null || attrVal.length() == 0 || attrVal.equalsIgnoreCase("true"));
		}
		
		Element anchor = XmlHelper.getChild(ele,"x:Anchor");
		
		Element lockText = XmlHelper.getChild(ele,"x:LockText");
		if(lockText != null)
		{
			attrVal = XmlHelper.getText(lockText);
			tf.lockText = (attrVal == null || attrVal.length() == 0 || attrVal.equalsIgnoreCase("true"));
		}
		
		//anchor is shape size
		if(anchor != null)
		{
			applySize(shape,anchor);
		}
		Element halign = XmlHelper.getChild(ele,"x:TextHAlign");
		if(halign != null)
		{
			attrVal = XmlHelper.getText(halign);
			// The text becomes a numeric code via parseHAlign, then an alignment via
			// Alignment.horizontal.
			tf.getTextBody().setHorizontalAlignment(Alignment.horizontal(parseHAlign(attrVal)));
		}
		Element valign = XmlHelper.getChild(ele,"x:TextVAlign");
		if(valign != null)
		{
			attrVal = XmlHelper.getText(valign);
			tf.getTextBody().setVerticalAlignment(Alignment.vertical(parseVAlign(attrVal)));
		}
		
		onShapeOptions(ele,shape);

		
		return true;
	}
	/**
	 * Case-insensitive; null or unrecognized text gives 0, and "Justified" and "Justify" both give
	 * 4.
	 */
	private int parseHAlign(String xmlalign)
	{
		if(xmlalign == null)
			return (short)0;
		if(xmlalign.equalsIgnoreCase("left"))
			return (short)1;
		else if(xmlalign.equalsIgnoreCase("Center"))
			return (short)2;
		else if(xmlalign.equalsIgnoreCase("Right"))
			return (short)3;
		else if(xmlalign.equalsIgnoreCase("Justified"))
			return (short)4;
		else if(xmlalign.equalsIgnoreCase("Justify"))
			return (short)4;
		else if(xmlalign.equalsIgnoreCase("Distributed"))
			return (short)7;
		
		return (short)0;
	}
	/**
	 * Same scheme as parseHAlign with Top, Center and Bottom as 1 to 3; null or unknown text gives
	 * 0.
	 */
	private int parseVAlign(String xmlalign)
	{
		if(xmlalign == null)
			return (short)0;
		if(xmlalign.equalsIgnoreCase("Top"))
			return (short)1;
		else if(xmlalign.equalsIgnoreCase("Center"))
			return (short)2;
		else if(xmlalign.equalsIgnoreCase("Bottom"))
			return (short)3;
		else if(xmlalign.equalsIgnoreCase("Justify"))
			return (short)4;
		else if(xmlalign.equalsIgnoreCase("Distributed"))
			return (short)7;
			
		return (short)0;
	}
	protected void onShapeOptions(Element ele,DrawingObject shape)
	{
		
	}
	protected void applyStyle(Element ele,DrawingObject shape)
	{
		String styleStr = XmlHelper.getAttribute(ele,"style");
		HashMap style = parseStyle(styleStr);
		
		// The parsed map goes to applyFlags, which does nothing here unless overridden.
		applyFlags(shape,style);
		
		
	}
	protected void applyFlags(DrawingObject shape,HashMap styles)
	{
			
	}
	protected void applyExtra(Element ele,DrawingObject shape)
	{
		
	}

	/**
	 * Each offset is scaled by the size the drawing measured for the same edge, and a zero size
	 * gives 0 instead of a division. For example, left 10 with leftWidth 1440 gives a divisor of
	 * (1440/1440)*96 = 96, so 10*1024/96 = 106.67 is stored as 106. The horizontal divisors are
	 * truncated to int; the vertical ones use 256 and stay double, so top 10 with topHeight 1440
	 * gives 26.
	 */
	public void convertSizes(ShapeAnchor anchor,DoubleRect newSize,IntRect oldAnchor)
	{
		if (newSize.leftWidth == 0)
		{
			anchor.dx1 = 0;
		}
		else
		{
			anchor.dx1 = (short)( ((double)oldAnchor.left*1024.0)/ (int)( (newSize.leftWidth/1440.0)*96.0 ) );
		}
		if (newSize.rightWidth == 0)
		{
			anchor.dx2 = 0;
		}
		else
		{
			anchor.dx2 = (short)( ((double)oldAnchor.right*1024.0)/ (int)((newSize.rightWidth/1440.0)*96.0) );
		}
		if (newSize.topHeight == 0)
		{
			anchor.dy1 = 0;
		}
		else
		{
			anchor.dy1 = (short)( ((double)oldAnchor.top*256.0)/((newSize.topHeight/1440.0)*96.0) );
		}
		if (newSize.bottomHeight == 0)
		{
			anchor.dy2 = 0;
		}
		else
		{
			// The product is truncated to long before dividing: bottom 20 with bottomHeight 720
			// gives 5120/48, stored as 106.
			anchor.dy2 = (short)( (long)(oldAnchor.bottom*256.0)/((newSize.bottomHeight/1440.0)*96.0) );
		}
	}
	protected void applySize(DrawingObject shape,Element ele)
	{
		// Any failure, such as fewer than eight entries or a non-numeric one, is printed and
		// swallowed; setters that already ran keep their values.
		try
		{
			String anchorValue = XmlHelper.getText(ele);
			
			//convert from excel anchor value
			anchorValue = anchorValue.trim();
			String[] parts = anchorValue.split(",");
			
			ShapeAnchor sa = (ShapeAnchor)shape.getAnchor();
			// Entries 2, 0, 6 and 4 go to setRow1, setCol1, setRow2 and setCol2; entries 1, 3, 5
			// and 7 are passed to setBounds in that order as the offsets to convert.
			int left = Integer.parseInt(parts[2].trim());
			int top = Integer.parseInt(parts[0].trim());
			int right = Integer.parseInt(parts[6].trim());
			int bottom = Integer.parseInt(parts[4].trim());
			
			sa.setRow1(left);
			sa.setCol1(top);
			sa.setRow2(right);
			sa.setCol2(bottom);
			
			IntRect oldAnchor = new IntRect();
			short columnLeft = (short)(Integer.parseInt(parts[3].trim()));
			short rowTop = (short)(Integer.parseInt(parts[1].trim()));
			short rowBottom = (short)(Integer.parseInt(parts[7].trim()));
			short columnRight = (short)(Integer.parseInt(parts[5].trim()));
			oldAnchor.setBounds( rowTop,columnLeft,columnRight,rowBottom );

			DoubleRect newSize = new DoubleRect();
			Drawing dw = (Drawing)shape.drawing;
			// Runs after the cell setters so it measures the updated anchor; convertSizes needs
			// these sizes.
			dw.measure(sa,newSize);

			convertSizes(sa,newSize,oldAnchor);
			
			shape.setAnchor(sa);
		
				
		}catch (Exception ex){ex.printStackTrace();}
	}
	/**
	 * Splits on ';' and each part at its first ':' with both sides trimmed; parts without ':' are
	 * skipped and a repeated name keeps its last value. "width:10pt; top:0" gives width=10pt and
	 * top=0, and null gives an empty map.
	 */
	protected HashMap parseStyle(String styleStr)
	{
		HashMap style = new HashMap();
		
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
	/**
	 * The font is read only from a font element inside a div child; without a div, no font or text
	 * is applied.
	 */
	protected void applyTextStyle(Element ele,DrawingObject shape)
	{
		Element subEle;
		
		if(XmlHelper.hasAttribute(ele,"style"))
		{
			HashMap style = parseStyle(XmlHelper.getAttribute(ele,"style"));
			applyLayoutFlow(shape,style);			
		}
		
		if((subEle = XmlHelper.getChild(ele,"div")) != null)
		{
			applyFont(subEle,shape);
		}
		
	}
	private void applyLayoutFlow(DrawingObject shape,HashMap style)
	{
		String layoutVal = (String)style.get("mso-layout-flow-alt");
	
		String flow = (String)style.get("layout-flow");
		if(layoutVal == null && flow != null && flow.equals("vertical"))
		{
			
		}
	}
	private void applyFont(Element ele,DrawingObject shape)
	{
		Element font = XmlHelper.getChild(ele,"font");
		if(font == null)
			return;
		
		applyFontFace(font,shape);
		
	}
	protected void applyFontFace(Element font,DrawingObject shape)
	{
		TextFormat tf = shape.textFormat;
		if (tf == null)
		{
			shape.createTextFormat();
			tf = shape.textFormat;
		}
	
		Font currFont = tf.getTextBody().getFont(0);// font of the first run of text
		
		// The first run's font is copied, so the face and size changes land on the copy.
		Font newFont = new Font((EngineContext)null);
		newFont.copyFrom(currFont);
		
		Worksheet sheet;
		
		if(XmlHelper.hasAttribute(font,"face"))
		{
			newFont.setName(XmlHelper.getAttribute(font,"face"));
		}
		// The size is parsed as a double and truncated, so "10.5" becomes 10; non-numeric text
		// throws NumberFormatException.
		if(XmlHelper.hasAttribute(font,"size"))	
			newFont.setSize((short)Double.parseDouble(XmlHelper.getAttribute(font,"size")));
		
		sheet = this.sheet.getBook();
		// The font returned by addFont replaces newFont and is the one applied to the text body.
		newFont = sheet.addFont(newFont);
		
		//apply font
		tf.getTextBody().setFont(newFont);
		//apply text
		shape.setText(XmlHelper.getText(font));
		// Set after the text, leaving the body with a single run.
		shape.textFormat.getTextBody().setRunCount(1);
		
	}
	
};
