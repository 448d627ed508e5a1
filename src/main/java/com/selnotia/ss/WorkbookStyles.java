package com.selnotia.ss;

import com.selnotia.format.FontSpec;
import com.selnotia.format.RGBColor;
import com.selnotia.format.TintedColor;
import com.selnotia.util.NumberFormatStyle;
import com.selnotia.util.RangeSpec;
import com.selnotia.util.TextBuffer;
import com.selnotia.xml.XmlReadException;
import com.selnotia.xml.XmlReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The style sheet of a workbook as it is read: its cell formats, differential formats and table
 * styles, and the reading of fonts, colors and number formats that they share.
 */
public class WorkbookStyles {

    /**
     * The child elements of a font element.
     */
    public enum FontElement {
        b, i, u, strike, sz, color, name, family, charset, scheme, vertAlign, outline, shadow, condense, extend
    }

    /**
     * The attributes of the children of a font element and of a color element.
     */
    public enum FontAttribute {
        val, auto, indexed, rgb, theme, tint
    }

    public final ArrayList<CellFormatEntry> cellFormats = new ArrayList<CellFormatEntry>();
    public final ArrayList<DifferentialFormat> differentialFormats = new ArrayList<DifferentialFormat>();
    public final HashMap<String, TableStyle> tableStyles = new HashMap<String, TableStyle>();

    private final ViewList workbook;

    public WorkbookStyles(ViewList workbook) {
        this.workbook = workbook;
    }

    /**
     * Reads the children of the current font element into font: the styles, the size in points
     * (stored in twips), the name and the color.
     */
    public void readFont(XmlReader reader, FontSpec font) throws XmlReadException {
        Iterator it = reader.childElements().iterator();
        while (it.hasNext()) {
            FontElement element = (FontElement) it.next();
            String val = reader.getAttributeValue(FontAttribute.val);
            switch (element) {
            case b:
                font.bold = isOn(val);
                break;
            case i:
                font.italic = isOn(val);
                break;
            case u:
                font.underline = val == null || !"none".equals(val);
                break;
            case strike:
                font.strikeout = isOn(val);
                break;
            case sz:
                if (val != null)
                    font.size = (int) Math.round(Double.parseDouble(val) * 20);
                break;
            case name:
                if (val != null)
                    font.name = val;
                break;
            case color:
                font.setColor(readColor(reader));
                break;
            default:
            }
        }
    }

    private static boolean isOn(String val) {
        return val == null || "1".equals(val) || "true".equalsIgnoreCase(val);
    }

    /**
     * The color that the attributes of the current element give: auto, a palette index, an RGB
     * value or a theme color, with its tint.
     */
    public RGBColor readColor(XmlReader reader) throws XmlReadException {
        String auto = reader.getAttributeValue(FontAttribute.auto);
        String indexed = reader.getAttributeValue(FontAttribute.indexed);
        String rgb = reader.getAttributeValue(FontAttribute.rgb);
        String theme = reader.getAttributeValue(FontAttribute.theme);
        String tint = reader.getAttributeValue(FontAttribute.tint);
        try {
            if ("1".equals(auto) || "true".equalsIgnoreCase(auto))
                return new RGBColor(true);
            if (indexed != null)
                return new RGBColor(Integer.parseInt(indexed));
            int value = -1;
            if (rgb != null)
                value = (int) Long.parseLong(rgb, 16) & 0xFFFFFF;
            if (theme != null)
                value = TintedColor.getThemeColor(Integer.parseInt(theme)).getRGB() & 0xFFFFFF;
            if (value == -1)
                return new RGBColor(true);
            if (tint != null)
                value = com.selnotia.ss.ColorUtil.applyTint(new Color(value), Double.parseDouble(tint)).getRGB()
                        & 0xFFFFFF;
            RGBColor color = new RGBColor(value, workbook.getPalette().nearestColorIndex(value));
            if (theme != null)
                return new TintedColor(color, Integer.parseInt(theme), value,
                        tint != null ? Double.parseDouble(tint) : 0);
            return color;
        } catch (NumberFormatException e) {
            throw new XmlReadException(e);
        }
    }

    /**
     * The number format of the given id, or one parsed from formatCode where that is given.
     */
    public NumberFormatStyle getNumberFormat(int id, String formatCode) {
        if (id == -1 || formatCode == null)
            return workbook.getNumberFormat(id);
        NumberFormatStyle style = new NumberFormatStyle(id, false);
        RangeSpec spec = new RangeSpec(workbook.getFormatContext(), new TextBuffer(formatCode));
        style.setFormatCode(workbook.getFormatContext(), spec, null, workbook.getFormatContext().getOption(1073741825));
        return workbook.registerNumberFormat(style);
    }
}
