package com.selnotia.ss;

import com.selnotia.enums.ExcelGradientStyle;
import com.selnotia.ooxml.WorkbookPart;
import com.selnotia.util.BadRefException;
import com.selnotia.xml.XmlReadException;
import com.selnotia.xml.XmlReader;

import java.io.IOException;
import java.util.Iterator;

/**
 * Base of the readers of the parts of an OOXML workbook package: the package the parts come from,
 * the workbook they are read into, and the mappings of the spreadsheetml names they share.
 */
public abstract class XlsxPartReader {
    protected final WorkbookPart partSource;
    protected final ViewList viewList;

    protected XlsxPartReader(WorkbookPart partSource, ViewList viewList) {
        this.partSource = partSource;
        this.viewList = viewList;
    }

    /**
     * Reads the part into the workbook.
     */
    public abstract void parse2() throws IOException, BadRefException;

    /**
     * The index of a pattern type name: 0 none, 1 solid, 2 mediumGray ... 18 gray0625; null gives
     * 0 and an unknown name -1.
     */
    protected int patternIndex(String name) {
        if (name == null)
            return 0;
        String[] names = { "none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal", "darkVertical",
                "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown",
                "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625" };
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return i;
        return -1;
    }

    /**
     * The gradient style of the given name.
     */
    protected ExcelGradientStyle gradientStyle(String name) {
        return ExcelGradientStyle.valueOf(name);
    }

    /**
     * Gives a linear gradient fill the style that is nearest to its angle in degrees: horizontal
     * for 90 and 270, vertical for 0 and 180, diagonal up for 45 and 225, diagonal down for 135 and
     * 315.
     */
    protected void applyGradientDegree(Fill fill, double degree) {
        double angle = degree % 180;
        if (angle < 0)
            angle += 180;
        int step = (int) Math.round(angle / 45) % 4;
        switch (step) {
        case 0:
            fill.gradientStyle = ExcelGradientStyle.Vertical;
            break;
        case 1:
            fill.gradientStyle = ExcelGradientStyle.Diagonl_Up;
            break;
        case 2:
            fill.gradientStyle = ExcelGradientStyle.Horizontal;
            break;
        default:
            fill.gradientStyle = ExcelGradientStyle.Diagonl_Down;
        }
        fill.gradientVariant = degree >= 180 ? 2 : 1;
    }

    /**
     * The value of the given attribute of the current element, or defaultValue where it is
     * absent.
     */
    protected boolean readBooleanAttribute(XmlReader reader, Enum attribute, boolean defaultValue)
            throws XmlReadException {
        Iterator it = reader.attributes(attribute).iterator();
        if (it.hasNext()) {
            it.next();
            return reader.readBoolean();
        }
        return defaultValue;
    }
}
