package com.selnotia.spreadsheet;

import com.selnotia.context.SheetContext;
import com.selnotia.drawing.DrawingBase;
import com.selnotia.parts.DrawingPart;

/**
 * The Interface ObjectFactory creates formats and drawings.
 *
 */
public interface ObjectFactory extends DrawingBase {

    /**
     * Creates a NumberFormat item.
     *
     * @param spec
     *          the format specification.
     * @return the number format.
     */
    NumberFormat createNumberFormat(FormatTypes.NumberFormatSpec spec);

    /**
     * Creates a FormatCell item.
     *
     * @param spec
     *          the format specification.
     * @return the cell format.
     */
    FormatCell createFormatCell(FormatSpec spec);

    /**
     * Creates a drawing for the given object.
     *
     * @param object
     *          the target object.
     * @param context
     *          the context in which the object is found.
     * @param index
     *          the index of the object.
     * @param asGroup
     *          true to create a group.
     */
    DrawingPart createDrawing(DrawingParent object, SheetContext context, int index, boolean asGroup);
}
