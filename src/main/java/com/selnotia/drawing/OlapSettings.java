package com.selnotia.drawing;

import java.util.ArrayList;

/**
 * Drawing settings that a workbook keeps for all its shapes: the style keys of the preset fills in
 * use and the table of their names.
 */
public class OlapSettings
{
	public final ArrayList<StyleKey> styleKeys = new ArrayList<StyleKey>();

	public final CommandType stringTable = new CommandType();
}
