package com.selnotia;

import com.selnotia.chart.FillState;
import com.selnotia.chart.Workbook;
import com.selnotia.drawing.GradientFill;
import com.selnotia.drawing.ImageData;
import com.selnotia.enums.ConnectionInfo;
import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ChartFormat represent the format of chart elements.
 */
public class ChartFormat
{
	public static final short LegendPlacementBottom = 0;
	public static final short LegendPlacementCorner = 1;
	public static final short LegendPlacementTop = 2;
	public static final short LegendPlacementRight = 3;
	public static final short LegendPlacementLeft = 4;

	public static final short MarkerNone = 0;
	public static final short MarkerSquare = 1;
	public static final short MarkerDiamond = 2;
	public static final short MarkerTriangle = 3;
	public static final short MarkerX = 4;
	public static final short MarkerStar = 5;
	public static final short MarkerDowJonesClose = 6;
	public static final short MarkerStdDeviation = 7;
	public static final short MarkerCircle = 8;
	public static final short MarkerPlus = 9;
	public static final short MarkerDownTriangle = 10;
	public static final short MarkerDowJonesOpen = 11;

	public static final short DataLabelPositionDefault = 0;
	public static final short DataLabelPositionOutside = 1;
	public static final short DataLabelPositionInside = 2;
	public static final short DataLabelPositionCenter = 3;
	public static final short DataLabelPositionAxis = 4;
	public static final short DataLabelPositionAbove = 5;
	public static final short DataLabelPositionBelow = 6;
	public static final short DataLabelPositionLeft = 7;
	public static final short DataLabelPositionRight = 8;
	public static final short DataLabelPositionAuto = 9;

	/**
	 * These are single type values for setDataLabelType, not masks. DataLabelValue 1 equals
	 * DataLabelSeriesNameMask 1, so the two sets must not be mixed.
	 */
	public static final short DataLabelNone = 0;
	public static final short DataLabelValue = 1;
	public static final short DataLabelPercent = 2;
	public static final short DataLabelCategory = 3;
	public static final short DataLabelCategoryAndPercent = 4;

	public static final short DataLabelBubbleSize = 5;

	/**
	 * Mask bits for setDataLabelTypes combine with OR. For example, SeriesName | YValue = 1 | 4 =
	 * 5.
	 */
	public static final short DataLabelSeriesNameMask = 1;
	public static final short DataLabelXValueMask = 2;
	public static final short DataLabelYValueMask = 4;
	public static final short DataLabelPercentageMask = 8;
	public static final short DataLabelSizeValueMask = 0x10;

	/**
	 * LineNull is 255 as a plain short. The other style codes pass through a (byte) cast but are
	 * all below 0x80, so their values are unchanged. A (byte) cast of 0xFF would give -1.
	 */
	public static final short LineNull = 0xFF;
	public static final short LineSolid = (byte) 0x01;
	public static final short LineDash = (byte) 0x06;
	public static final short LineDot = (byte) 0x03;
	public static final short LineDashDot = (byte) 0x07;
	public static final short LineDashDotDot = (byte) 0x08;

	public static final short Hairline = (byte) 0x00;

	/**
	 * Weights step by 15: Narrow 15, Medium 30, Wide 45.
	 */
	public static final short Narrow = (byte) 0x0F;
	public static final short Medium = (byte) 0x1E;
	public static final short Wide = (byte) 0x2D;

	/**
	 * Every getter and setter reads or changes this object directly, so changes show at once in
	 * the chart element it belongs to.
	 */
	private Workbook format;

	ChartFormat(Workbook format)
	{
		this.format = format;
	}

	Workbook getFormat()
	{
		return format;
	}

	/**
	 * Where a DataLabel is placed.
	 * This is only valid if Vary by Categories is set
	 *
	 * @return one of DataLabelPosition enum
	 */
	public short getDataLabelPosition()
	{
		return format.getDataLabelPosition();
	}

	/**
	 * Sets where a DataLabel is placed.
	 * This is only valid if Vary by Categories is set
	 *
	 * @param sPosition <br>
	 *                  DataLabelPositionDefault 0<br>
	 *                  DataLabelPositionOutside 1<br>
	 *                  DataLabelPositionInside  2<br>
	 *                  DataLabelPositionCenter  3<br>
	 *                  DataLabelPositionAxis    4<br>
	 *                  DataLabelPositionAbove   5<br>
	 *                  DataLabelPositionBelow   6<br>
	 *                  DataLabelPositionLeft    7<br>
	 *                  DataLabelPositionRight   8<br>
	 *                  DataLabelPositionAuto    9<br>
	 */
	public void setDataLabelPosition(short sPosition) throws Exception
	{
		format.setDataLabelPosition(sPosition);
	}

	/**
	 * The text used to separate DataLabels.
	 *
	 * @return text
	 */
	public String getDataLabelSeparator()
	{
		return format.getDataLabelSeparator();
	}

	/**
	 * Sets the text used to separate DataLabels.
	 *
	 * @param separator the new separator
	 */
	public void setDataLabelSeparator(String separator)
	{
		format.setDataLabelSeparator(separator);
	}

	/**
	 * What type of DataLabel is placed next to the point
	 * This is only valid if Vary by Categories is set
	 *
	 * @return the type of DataLabel to be placed
	 *         <br>this may be one of:<br>
	 *         DataLabelNone 0<br>
	 *         DataLabelValue 1<br>
	 *         DataLabelPercent 2<br>
	 *         DataLabelCategory 3<br>
	 *         DataLabelCategoryAndPercent 4 <br>
	 *         DataLabelBubbleSize 5
	 */
	public short getDataLabelType()
	{
		return format.getDataLabelType();
	}

	/**
	 * Sets what type of DataLabel is placed next to the point
	 * This is only valid if Vary by Categories is set
	 *
	 * @param sType the type of DataLabel to be placed
	 *              <br>this may be one of:<br>
	 *              DataLabelNone  0<br>
	 *              DataLabelValue 1<br>
     *              DataLabelPercent 2<br>
     *              DataLabelCategory 3<br>
     *              DataLabelCategoryAndPercent 4 <br>
     *              DataLabelBubbleSize 5
	 */
	public void setDataLabelType(short sType) throws Exception
	{
		format.setDataLabelType(sType);
	}

	/**
	 * Get option data label types and it supports many data label types could be combination together
	 * This is only valid if Vary by Categories is set
	 *
	 * @return a combination of option data label types which can be one or more of the following:
	 *         DataLabelSeriesNameMask,DataLabelXValueMask,DataLabelYValueMask,DataLabelPercentageMask,DataLabelSizeValueMask
	 */
	public int getDataLabelTypes()
	{
		return format.getDataLabelTypes();
	}

	/**
	 * Sets option data label types and it supports many data label types could be combination together
	 * This is only valid if Vary by Categories is set
	 *
	 * @param iType a combination of option data label types which can be one or more of the following:
	 *              DataLabelSeriesNameMask,DataLabelXValueMask,DataLabelYValueMask,DataLabelPercentageMask,DataLabelSizeValueMask
	 */
	public void setDataLabelTypes(int iType) throws Exception
	{
		format.setDataLabelTypes(iType);
	}

	/**
	 * The color used to fill the Background of the Marker.
	 *
	 * @return RGB value of  the Background of marker.
	 */
	public int getMarkerBackground()
	{
		return format.getMarkerBackground().getRgb();
	}

	/**
	 * Set color for the background of the marker.
	 *
	 * @param iBackground rgb color
	 */
	public void setMarkerBackground(int iBackground)
	{
		format.setMarkerBackground(new RgbColor(iBackground, iBackground));
	}

	/**
	 * The color used for the Outline of the Marker.
	 *
	 * @return RGB value of  the foregroud of marker.
	 */
	public int getMarkerForeground()
	{
		return format.getMarkerForeground().getRgb();
	}

	/**
	 * Sets the color used for the Outline of the Marker.
	 *
	 * @param iForeground RGB color
	 */
	public void setMarkerForeground(int iForeground)
	{
		format.setMarkerForeground(new RgbColor(iForeground, iForeground));
	}

	/**
	 * The Marker size in points.
	 *
	 * @return the size point of marker
	 */
	public int getMarkerSize()
	{
		return format.getMarkerSize();
	}

	/**
	 * Sets the marker size in points.
	 *
	 * @param iSize the size point of marker
	 */
	public void setMarkerSize(int iSize) throws Exception
	{
		format.setMarkerSize(iSize);
	}

	/**
	 * This value may be one of the Marker Style
	 *
	 * @return the markers style
	 */
	public short getMarkerStyle()
	{
		return format.getMarkerStyle();
	}

	/**
	 * This value may be one of the Marker Style
	 *
	 * @param sStyle MarkerSquare,MarkerDiamond,MarkerTriangle,MarkerDowJonesCLose,MarkerCircle,
	 *               MarkerPlus,MarkerDownTriangle,MarkerDowJonesOpen
	 */
	public void setMarkerStyle(short sStyle) throws Exception
	{
		format.setMarkerStyle(sStyle);
	}

	/**
	 * True if the fill color has a shadow.
	 *
	 * @return true if the fill color has a shadow
	 */
	public boolean isFillShadow()
	{
		return format.isFillShadow();
	}

	/**
	 * Sets True if the fill color has a shadow.
	 *
	 * @param bShadow true if the fill color has a shadow
	 */
	public void setFillShadow(boolean bShadow)
	{
		format.setFillShadow(bShadow);
	}

	/**
	 * the marker is automatically set
	 *
	 * @return true if the marker is automatically set
	 */
	public boolean isMarkerAuto()
	{
		return format.isMarkerAuto();
	}

	/**
	 * Sets the marker is automatically set
	 *
	 * @param bAuto whether the marker is automatically set
	 */
	public void setMarkerAuto(boolean bAuto)
	{
		format.setMarkerAuto(bAuto);
	}

	/**
	 * true if the format to use to display the category name or
	 * the value is the same as the format used by the source data.
	 *
	 * @return true if the format to use to display the category name or
	 *         the value is the same as the format used by the source data.
	 */
	public boolean isValueFormatLinkedToDataSource()
	{
		return format.isValueFormatLinked();
	}

	/**
	 * Sets whether the format to use to display the category name or
	 * the value is the same as the format used by the source data.
	 *
	 * @param bLink Linked to data source
	 */
	public void setValueFormatLinkedToDataSource(boolean bLink)
	{
		format.setValueFormatLinked(bLink);
	}

	/**
	 * Get true if the areas of the chart should be filled automatically
	 *
	 * @return true if the areas of the chart should be filled automatically
	 */
	public boolean isFillAuto()
	{
		// Automatic fill is reported as the fill having no background color. setFillAuto resets
		// the fill's colors instead.
		return format.getFill().isBgColorEmpty();
	}

	/**
	 * Sets whether areas of the chart should be filled automatically
	 *
	 * @param bAuto true if the areas of the chart should be filled automatically
	 */
	public void setFillAuto(boolean bAuto)
	{
		format.getFill().resetColors(bAuto);
	}

	/**
	 * The color used as the Background portion of a fill.
	 *
	 * @return the color used as the Background portion of a fill.
	 */
	public int getBackColor()
	{
		// The back color lives in the fill's Fg slot and the fore color in its Bg slot. Each get
		// and set pair uses the same slot, so values round-trip.
		return format.getFill().getFgColor().getRgb();
	}

	/**
	 * Sets the color used as the Background portion of a fill.
	 *
	 * @param iBackColor RGBColor
	 */
	public void setBackColor(int iBackColor)
	{
		format.getFill().setFgColor(new RgbColor(iBackColor, iBackColor));
	}

	/**
	 * Returns the color used as the Foreground in the fill
	 *
	 * @return the color used as the Foreground in the fill.
	 */
	public int getForeColor()
	{
		return format.getFill().getBgColor().getRgb();
	}

	/**
	 * Sets the color used as the Foreground in the fill
	 *
	 * @param iForeColor the color used as the Foreground in the fill.
	 */
	public void setForeColor(int iForeColor)
	{
		format.getFill().setBgColor(new RgbColor(iForeColor, iForeColor));
	}

	/**
	 * true if the fill is visible, otherwise false
	 *
	 * @return true if the fill is visible, otherwise false
	 */
	public boolean isFillVisible()
	{
		return format.getFill().isEnabled();
	}

	/**
	 * Sets whether the fill is visible or not
	 *
	 * @param bVisible true if the fill is visible, otherwise false
	 */
	public void setFillVisible(boolean bVisible)
	{
		format.getFill().setEnabled(bVisible);
	}

	/**
	 * Returns the value that determines the transparency of the fill
	 *
	 * @return the value that determines the transparency of the fill
	 */
	public double getFillAlpha()
	{
		return format.getFill().getAlpha();
	}

	/**
	 * Sets the value that determines the transparency of the fill.
	 *
	 * @param dAlpha the value that determines the transparency of the fill
	 */
	public void setFillAlpha(double dAlpha)
	{
		format.getFill().setAlpha(dAlpha);
	}

	/**
	 * Sets the pattern used to fill the area
	 *
	 * @param pattern PatternType
	 */
	public void setPattern(int pattern) throws Exception
	{
		// The int is narrowed to short, so 32768 arrives as -32768.
		format.getFill().setPatternType((short)pattern);
	}

	/**
	 * Returns the color of the fill pattern.
	 *
	 * @return the color of the fill pattern.
	 */
	public int getPatternFG()
	{
		// The pattern color is held on the format itself, not on the fill that setPattern changes.
		return format.getPatternColor().getRgb();
	}

	/**
	 * Sets the color of the fill pattern.
	 *
	 * @param pfg the color of the fill pattern to be set.
	 */
	public void setPatternFG(int pfg)
	{
		format.setPatternColor(new RgbColor(pfg, pfg));
	}

	/**
	 * Returns true if the object is filled with a solid fill
	 *
	 * @return true if the object is filled with a solid fill, otherwise false.
	 */
	public boolean isSolid()
	{
		// Solid is reported through isUnbound. setSolid clears the pattern.
		return format.getFill().isUnbound();
	}

	/**
	 * Set solid fill style
	 */
	public void setSolid()
	{
		format.getFill().clearPattern();
	}

	/**
	 * Set gradient fill style
	 */
	public void setGradient()
	{
		// With no style given, a horizontal gradient is used.
		format.getFill().setStyleAndVariant(GradientFill.horizontalStyle, (short)1);
	}

	/**
	 * Gradient style as one of the ExcelGradientStyle
	 * {@link com.selnotia.enums.ExcelGradientStyle}.
	 *
	 * @param style see {@link com.selnotia.enums.ExcelGradientStyle}.
	 */
	public void setGradient(ExcelGradientStyle style)
	{
		format.getFill().setStyleAndVariant(GradientFill.toInternalStyle(style), (short)1);
	}

	/**
	 * Set texture fill style
	 *
	 * @param type
	 */

	public void setFillTexture(ConnectionInfo type)
	{
		format.getFill().setTexture(type);
	}

	/**
	 * Sets Background to be picture.
	 *
	 * @param sFileName
	 */
	public void setFillPicture(String sFileName)
	{
		InputStream inStream;
		byte[] data;

		try
		{
			inStream = new FileInputStream(sFileName);
			try
			{
				// available() is taken as the file length, and the buffer is sized from it.
				int size = inStream.available();
				data = new byte[size];
				int pos = 0;
				int read = -1;

				// Reading stops once size bytes are in data or read returns -1. A short read only
				// advances pos.
				while ((pos < size) && ((read = inStream.read(data, pos, size - pos)) >= 0))
					pos += read;
			}
			finally
			{
				inStream.close();
			}
		}
		catch (IOException ex)
		{
			// On an IOException the fill is left as it was and the error is only printed.
			ex.printStackTrace();
			return;
		}
		// The picture is built only after the read loop, from whatever bytes it collected.
		ImageData imageObj = new ImageData(data);
		format.getFill().setPicture(imageObj);
	}

	/**
	 * The color of the object's line
	 *
	 * @return the RGB value of the object's line
	 */
	public int getLineColor()
	{
		return format.getLine().getColor().getRgb();
	}

	/**
	 * Sets the color of the object's line
	 *
	 * @param value RGB
	 */
	public void setLineColor(int value)
	{
		format.getLine().setColor(new RgbColor(value, value));
	}

	/**
	 * Returns if the object's line is automatic or not
	 *
	 * @return if the object's line is automatic or not
	 */
	public boolean isLineAuto()
	{
		return format.getLine().isAuto();
	}

	/**
	 * Set  line is automatic
	 */
	public void setLineAuto()
	{
		format.getLine().clearFlag();
	}

	/**
	 * Returns whether the object's line is none
	 *
	 * @return the object's line is none
	 */
	public boolean isLineNone()
	{
		return format.getLine().isNone();
	}

	/**
	 * Set the line is invisible
	 */
	public void setLineNone()
	{
		format.getLine().markNone();
	}

	/**
	 * Set line is custom
	 */
	public void setLineCustom()
	{
		format.getLine().markCustom();
	}

	/**
	 * Returns the style of the line
	 *
	 * @return LineNull 0xFF <br>
	 *         LineSolid 1 <br>
	 *         LineDash 6</br>
	 *         LineDot 3 <br>
	 *         LineDashDot 7 <br>
	 *         LineDashDotDot 8 </br>
	 */
	public short getLineStyle()
	{
		return format.getLine().getCode().getValue();
	}

	/**
	 * Sets the line style need given an integer that follows the line style number below
	 *
	 * @param lstyle <br>LineNull 0xFF<br>
	 *               LineSolid 1 <br>
	 *               LineDash 6 <br>
	 *               LineDot 3 <br>
	 *               LineDashDot 7 <br>
	 *               LineDashDotDot 8 <br>
	 */
	public void setLineStyle(short lstyle)
	{
		// The short is wrapped in a LineStyle. getLineStyle returns that value back as a short.
		format.getLine().setCode(new FillState.CodeEnum(lstyle));
	}

	/**
	 * Returns the weight of the line
	 *
	 * @return The weight value can be the follows numbers
	 *         Hairline = 0x00
	 *         Medium = 0x1E
	 *         Wide = 0x2D
     *         Narrow = 0x0F
	 */
	public short getLineWeight()
	{
		return format.getLine().getLevel().getValue();
	}

	/**
	 * Sets the weight of the line
	 *
	 * @param lWeight <br>Hairline = 0x00 <br>
	 *                Medium = 0x1E <br>
	 *                Wide = 0x2D </br>
	 *		          Narrow = 0x0F</br>
	 */
	public void setLineWeight(int lWeight)
	{
		// The weight goes in as an int but comes back from getLineWeight as a short.
		format.getLine().setLevel(new FillState.LevelEnum(lWeight));
	}

	/**
	 * Returns ture if the object's line has a shadow on it, otherwise false
	 *
	 * @return ture if the object's line has a shadow on it, otherwise false
	 */
	public boolean isLineShadow()
	{
		return format.getLine().isFlagged();
	}

	/**
	 * Sets ture if the object's line has a shadow on it, otherwise false
	 *
	 * @param bShadow true or false
	 */
	public void setLineShadow(boolean bShadow)
	{
		format.getLine().setFlag(bShadow);
	}

	/**
	 * The name of the font displayed.
	 *
	 * @return the name of the font displayed.
	 */
	public String getFontName()
	{
		return format.getFont().getFontName();
	}

	/**
	 * Sets the name of the font to display.
	 *
	 * @param sName The name of the font displayed.
	 */
	public void setFontName(String sName)
	{
		format.getFont().setFontName(sName);
	}

	/**
	 * the point size of the displayed font.
	 *
	 * @return the point size of the displayed font.
	 */
	public int getFontSize()
	{
		return format.getFont().getSize();
	}

	/**
	 * Set the point size of the displayed font
	 *
	 * @param iSize the point size of the displayed font.
	 */
	public void setFontSize(int iSize)
	{
		try
		{
			// Size errors are printed, not thrown, unlike setFontSizeInPoints, which throws.
			format.getFont().setSize(iSize);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True if the displayed font is displayed with an italic style.
	 *
	 * @return True if the displayed font is displayed with an italic style.
	 */
	public boolean getFontItalic()
	{
		return format.getFont().isItalic();
	}

	/**
	 * Sets the displayed font is displayed with an italic style.
	 *
	 * @param bItalic True if the displayed font is displayed with an italic style.
	 */
	public void setFontItalic(boolean bItalic)
	{
		format.getFont().setItalic(bItalic);
	}

	/**
	 * True if the displayed font is displayed with an underline.
	 *
	 * @return True if the displayed font is displayed with an underline.
	 */
	public boolean getFontUnderline()
	{
		// Underline is stored as the font's script setting. Any script other than scriptNone reads
		// as underlined.
		return !(format.getFont().getScript() == TextFormat.scriptNone);
	}

	/**
	 * Sets the displayed font is displayed with an underline.
	 *
	 * @param bUnderline True if the displayed font is displayed with an underline.
	 */
	public void setFontUnderline(boolean bUnderline)
	{
		// true writes scriptOn and false writes scriptNone, so any other script value read earlier
		// is lost.
		format.getFont().setScript(bUnderline ? TextFormat.scriptOn : TextFormat.scriptNone);
	}

	/**
	 * True if the displayed font is displayed with a bold style.
	 *
	 * @return True if the displayed font is displayed with a bold style.
	 */
	public boolean getFontBold()
	{
		return format.getFont().isBold();
	}

	/**
	 * Sets the displayed font is displayed with a bold style.
	 *
	 * @param bBold True if the displayed font is displayed with a bold style.
	 */
	public void setFontBold(boolean bBold)
	{
		format.getFont().setBold(bBold);
	}

	/**
	 * Returns The color of the displayed font.
	 *
	 * @return The color of the displayed font.
	 */
	public int getFontColor()
	{
		return format.getFont().getColor().getRgb();
	}

	/**
	 * Sets the color of the displayed font.
	 *
	 * @param value The color of the displayed font.
	 */
	public void setFontColor(int value)
	{
		format.getFont().setColor(new RgbColor(value, value));
	}

	/**
	 * Returns if true, the item's text to resize when the item size changes
	 *
	 * @return if true, the item's text to resize when the item size changes
	 */
	public boolean isFontAutoScale()
	{
		return format.getFont().isAutoScale();
	}

	/**
	 * Sets True, set the item's text to resize when the item size changes
	 *
	 * @param bAutoScale True, set the item's text to resize when the item size changes
	 */
	public void setFontAutoScale(boolean bAutoScale)
	{
		format.getFont().setAutoScale(bAutoScale);
	}

	/**
	 * True if the data labels are automatically linked to the data source when the data changes.
	 *
	 * @return True if the data labels are automatically linked to the data source when the data changes.
	 */
	public boolean isLinkedToDataSource()
	{
		return format.getNumberFormat().isLinkedToSource();
	}

	/**
	 * Set True if the data labels are automatically linked to the data source when the data changes.
	 *
	 * @param bLink True if the data labels are automatically linked to the data source when the data changes.
	 */
	public void setLinkedToDataSource(boolean bLink)
	{
		format.getNumberFormat().setLinkedToSource(bLink);
	}

	/**
	 * Returns the text to use to automatically generate data labels for the chart
	 *
	 * @return the text to use to automatically generate data labels for the chart
	 */
	public String getCustomFormat()
	{
		return format.getNumberFormat().getFormat();
	}

	/**
	 * Sets the text to use to automatically generate data labels for the chart.
	 *
	 * @param sFormat the text to use to automatically generate data labels for the chart
	 */
	public void setCustomFormat(String sFormat) throws Exception
	{
		format.getNumberFormat().setFormat(sFormat);
	}

	/**
	 * Sets the text angle in degree
	 *
	 * @param angle text angle in degree
	 */
	public void setTextRotation(int angle) throws Exception
	{
		// The angle is narrowed to short before it is stored.
		format.getTextProperties().setRotation((short)angle);
	}

	public void setFontSizeInPoints(double point) throws Exception
	{
		format.setFontSizeInPoints(point);
	}

	/**
	 * Returns the orientation of the text
	 * @return the orientation of the text
	 */
	public int getOrientation(){
		return format.getOrientation();
	}

	/**
	 * Set orientation of the title
	 * @param orientation the orientation of the text
	 * @throws Exception
	 */
	public void setOrientation(int orientation) throws Exception
	{
		// The orientation is narrowed to short before it is stored.
		format.setOrientation((short)orientation);
	}
}
