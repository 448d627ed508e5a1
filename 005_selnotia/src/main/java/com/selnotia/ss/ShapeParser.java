package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.model.Alignment;
import com.selnotia.model.CellSizes;
import com.selnotia.model.Font;
import com.selnotia.model.PixelAnchor;
import com.selnotia.util.Owner;
import com.selnotia.xml.XmlUtil;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Base reader for VML shape elements. Subclasses extend it through onShapeOptions, applyFlags and
 * applyExtra.
 */
public class ShapeParser
{
	protected SheetContext sheet;
	
	/**
	 * Takes the digits after the first "_s" in the id: "_x0000_s1025" gives 1025. A missing "_s",
	 * a missing id or a non-numeric suffix gives -1.
	 */
	public int parseShapeId(Element ele)
	{
		int defaultId = 1025;
		try
		{
			String attrName = "id";
			String spid = XmlUtil.getAttribute(ele,attrName);
			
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
	/**
	 * Move and size with cells default to true. A present MoveWithCells, SizeWithCells or LockText
	 * element means true when empty or "true" in any case, and false otherwise. The text format is
	 * created if absent. Always returns true.
	 */
	protected boolean applyShapeOptions(Element ele,DrawingObject shape)
	{
		TextFormat tf = shape.textFormat;
		Element subEle;
		String attrVal;
		
		if (tf == null)
		{
			shape.createTextFormat();
			tf = shape.textFormat;
		}
			
		ShapeAnchor sa = (ShapeAnchor)shape.getAnchor();
		sa.moveWithCells = true;
		sa.sizeWithCells = true;
		
		subEle = XmlUtil.getChild(ele,"x:MoveWithCells");
		if(subEle != null)
		{
			attrVal = XmlUtil.getText(subEle);
			sa.moveWithCells = (attrVal == null || attrVal.length() == 0 || attrVal.equalsIgnoreCase("true"));
		}
		
		subEle = XmlUtil.getChild(ele,"x:SizeWithCells");
		if(subEle != null)
		{
			attrVal = XmlUtil.getText(subEle);
			sa.sizeWithCells = (attrVal == null || attrVal.length() == 0 || attrVal.equalsIgnoreCase("true"));
		}
		
		Element anchor = XmlUtil.getChild(ele,"x:Anchor");
		
		Element lockText = XmlUtil.getChild(ele,"x:LockText");
		if(lockText != null)
		{
			attrVal = XmlUtil.getText(lockText);
			tf.lockText = (attrVal == null || attrVal.length() == 0 || attrVal.equalsIgnoreCase("true"));
		}
		
		//anchor is shape size
		if(anchor != null)
		{
			// Placing the anchor before the alignments and the hook lets onShapeOptions see the
			// final anchor.
			applySize(shape,anchor);
		}
		Element halign = XmlUtil.getChild(ele,"x:TextHAlign");
		if(halign != null)
		{
			attrVal = XmlUtil.getText(halign);
			tf.getTextBody().setHorizontalAlignment(Alignment.horizontal(parseHAlign(attrVal)));
		}
		Element valign = XmlUtil.getChild(ele,"x:TextVAlign");
		if(valign != null)
		{
			attrVal = XmlUtil.getText(valign);
			tf.getTextBody().setVerticalAlignment(Alignment.vertical(parseVAlign(attrVal)));
		}
		
		onShapeOptions(ele,shape);

		
		return true;
	}
	/**
	 * Case-insensitive. "Justified" and "Justify" both map to 4, and unknown text maps to 0.
	 */
	private int parseHAlign(String xmlalign)
	{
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
	 * Case-insensitive, and unknown text maps to 0.
	 */
	private int parseVAlign(String xmlalign)
	{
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
	/**
	 * Called last in applyShapeOptions, after anchor and alignment are set.
	 */
	protected void onShapeOptions(Element ele,DrawingObject shape)
	{
		
	}
	protected void applyStyle(Element ele,DrawingObject shape)
	{
		String styleStr = XmlUtil.getAttribute(ele,"style");
		HashMap style = parseStyle(styleStr);
		
		applyFlags(shape,style);
		
		
	}
	protected void applyFlags(DrawingObject shape,HashMap styles)
	{
			
	}
	protected void applyExtra(Element ele,DrawingObject shape)
	{
		
	}

	/**
	 * Same scale as in the importer. A 96 px column (1440 twips) turns a 48 px offset into 512. A
	 * 20 px row (300 twips) turns 10 px into 128. A zero size gives 0 instead of dividing.
	 */
	public void convertSizes(ShapeAnchor anchor,CellSizes newSize,PixelAnchor oldAnchor)
	{
		if (newSize.leftColumnWidth == 0)
		{
			anchor.dx1 = 0;
		}
		else
		{
			anchor.dx1 = (short)( ((double)oldAnchor.leftOffset*1024.0)/ (int)( (newSize.leftColumnWidth/1440.0)*96.0 ) );
		}
		if (newSize.rightColumnWidth == 0)
		{
			anchor.dx2 = 0;
		}
		else
		{
			anchor.dx2 = (short)( ((double)oldAnchor.rightOffset*1024.0)/ (int)((newSize.rightColumnWidth/1440.0)*96.0) );
		}
		if (newSize.topRowHeight == 0)
		{
			anchor.dy1 = 0;
		}
		else
		{
			anchor.dy1 = (short)( ((double)oldAnchor.topOffset*256.0)/((newSize.topRowHeight/1440.0)*96.0) );
		}
		if (newSize.bottomRowHeight == 0)
		{
			anchor.dy2 = 0;
		}
		else
		{
			anchor.dy2 = (short)( (long)(oldAnchor.bottomOffset*256.0)/((newSize.bottomRowHeight/1440.0)*96.0) );
		}
	}
	/**
	 * Even indices 0, 2, 4 and 6 of the anchor text go to the cell setters. Odd indices 1, 3, 5
	 * and 7 are pixel offsets, passed to setOffsets in index order. Any parse error is printed,
	 * and setAnchor is then skipped.
	 */
	protected void applySize(DrawingObject shape,Element ele)
	{
		try
		{
			String anchorValue = XmlUtil.getText(ele);
			
			//convert from excel anchor value
			anchorValue = anchorValue.trim();
			String[] parts = anchorValue.split(",");
			
			ShapeAnchor sa = (ShapeAnchor)shape.getAnchor();
			int left = Integer.parseInt(parts[2].trim());
			int top = Integer.parseInt(parts[0].trim());
			int right = Integer.parseInt(parts[6].trim());
			int bottom = Integer.parseInt(parts[4].trim());
			
			sa.setRow1(left);
			sa.setCol1(top);
			sa.setRow2(right);
			sa.setCol2(bottom);
			
			PixelAnchor oldAnchor = new PixelAnchor();
			short columnLeft = (short)(Integer.parseInt(parts[3].trim()));
			short rowTop = (short)(Integer.parseInt(parts[1].trim()));
			short rowBottom = (short)(Integer.parseInt(parts[7].trim()));
			short columnRight = (short)(Integer.parseInt(parts[5].trim()));
			oldAnchor.setOffsets( rowTop,columnLeft,columnRight,rowBottom );

			CellSizes newSize = new CellSizes();
			Drawing dw = (Drawing)shape.drawing;
			// Measures the cells just set, so it must follow the setters.
			dw.measure(sa,newSize);

			convertSizes(sa,newSize,oldAnchor);
			
			shape.setAnchor(sa);
		
				
		}catch (Exception ex){ex.printStackTrace();}
	}
	/**
	 * Only the first colon splits a pair, entries without a colon are skipped, and later
	 * duplicates win. Null gives an empty map.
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
	 * Layout flow comes from the element's style, and the font comes from its first div child.
	 */
	protected void applyTextStyle(Element ele,DrawingObject shape)
	{
		Element subEle;
		
		if(XmlUtil.hasAttribute(ele,"style"))
		{
			HashMap style = parseStyle(XmlUtil.getAttribute(ele,"style"));
			applyLayoutFlow(shape,style);			
		}
		
		if((subEle = XmlUtil.getChild(ele,"div")) != null)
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
		Element font = XmlUtil.getChild(ele,"font");
		if(font == null)
			return;
		
		applyFontFace(font,shape);
		
	}
	/**
	 * The new font starts as a copy of the first run's font, so attributes not given keep their
	 * value. The size is truncated, so "10.5" becomes 10. The font returned by addFont is the one
	 * applied.
	 */
	protected void applyFontFace(Element font,DrawingObject shape)
	{
		TextFormat tf = shape.textFormat;
		if (tf == null)
		{
			shape.createTextFormat();
			tf = shape.textFormat;
		}
	
		Font currFont = tf.getTextBody().getFont(0);// font of the first run of text
		
		Font newFont = new Font((Owner)null);
		newFont.copyFrom(currFont);
		
		Worksheet sheet;
		
		if(XmlUtil.hasAttribute(font,"face"))
		{
			newFont.setName(XmlUtil.getAttribute(font,"face"));
		}
		if(XmlUtil.hasAttribute(font,"size"))	
			newFont.setSize((short)Double.parseDouble(XmlUtil.getAttribute(font,"size")));
		
		sheet = (Worksheet)this.sheet.getBook();
		newFont = sheet.addFont(newFont);
		
		//apply font
		tf.getTextBody().setFont(newFont);
		//apply text
		shape.setText(XmlUtil.getText(font));
		// The text is replaced by the font element's text as a single run, so all of it uses this
		// font.
		shape.textFormat.getTextBody().setRunCount(1);
		
	}
	
};
