package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.opc.XmlHelper;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Reads the shapes of a VML drawing part into a sheet: the shape id, the style attribute and the
 * client anchor. The subclass applies the client data of its kind of shape.
 */
public abstract class VmlParser
{
	/**
	 * The sheet that the shapes are read into.
	 */
	protected BookHolder book;

	/**
	 * Applies the x:ClientData element to the shape.
	 *
	 * @return whether the client data was applied
	 */
	protected abstract boolean applyClientData(Element clientData, Shape shape);

	/**
	 * The number after "_s" in the o:spid attribute of the shape, or in its id attribute where
	 * o:spid is missing or empty; -1 where there is none.
	 */
	public static int parseId(Element shape)
	{
		String id = XmlHelper.getAttribute(shape, "o:spid");
		if (id == null || id.length() == 0)
			id = XmlHelper.getAttribute(shape, "id");
		if (id == null)
			return -1;
		int pos = id.indexOf("_s");
		if (pos < 0)
			return -1;
		try
		{
			return Integer.parseInt(id.substring(pos + 2));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * The properties of a style attribute such as "width:12pt;height:30pt", by name. An entry
	 * without a colon is left out.
	 */
	protected HashMap parseStyleMap(String style)
	{
		HashMap<String, String> styles = new HashMap<String, String>();
		if (style == null)
			return styles;
		for (String entry : style.split(";"))
		{
			int colon = entry.indexOf(':');
			if (colon >= 0)
				styles.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
		}
		return styles;
	}

	/**
	 * Takes the client anchor of the shape from the x:Anchor element: eight numbers, the first
	 * column, the pixel offset into it, the first row and the offset into it, then the same four
	 * for the bottom-right corner. An anchor that does not hold eight numbers is left out.
	 */
	protected void applyAnchor(Shape shape, Element anchorElement)
	{
		String[] values = XmlHelper.getText(anchorElement).trim().split(",");
		if (values.length < 8)
			return;
		int[] numbers = new int[8];
		try
		{
			for (int i = 0; i < 8; i++)
				numbers[i] = Integer.parseInt(values[i].trim());
		}
		catch (NumberFormatException e)
		{
			return;
		}
		ControlProps anchor = (ControlProps) shape.getProperties();
		anchor.firstCol = numbers[0];
		anchor.firstColOffset = numbers[1];
		anchor.firstRow = numbers[2];
		anchor.firstRowOffset = numbers[3];
		anchor.lastCol = numbers[4];
		anchor.lastColOffset = numbers[5];
		anchor.lastRow = numbers[6];
		anchor.lastRowOffset = numbers[7];
	}
}
