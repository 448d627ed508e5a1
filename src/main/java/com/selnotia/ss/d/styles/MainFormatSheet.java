/*
 * Builds a DARK-category table style from twenty-four selections. The constructor first builds
 * cellStyle, an ACCENT1 medium fill with light text and general justification. Seven of the add
 * methods attach that one object, while the rest build their own styles through BaseStyleRecord
 * helpers and the border setters. Each add method makes a Selection from getContext(), sets its
 * label or data flags, field-header flag, indices and a ConditionRange, attaches a style and
 * passes it to addSelection, in the order the constructor calls them. Several data-only methods
 * reuse the range of a label-only method with a different style.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

/**
 * Style definition that registers its selections, each with its cell style, in a fixed order.
 */
public class MainFormatSheet extends BaseStyleRecord
{
   /**
    * One object attached by addPlainFormat, addFontFormatOne, addFontFormatTwo, addPlainFormatTwo,
    * addRightAlignFormat, addWrappedFormat and addTopBorderFormat. It must be assigned before
    * those calls, because until then the field reads as null.
    */
   private final CellStyle cellStyle ;

   public MainFormatSheet(WorkbookContext workbookContext)
    {
        super(workbookContext, true, true, BaseStyleRecord.StyleCategory.DARK);
        cellStyle  = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.GENERAL);

        // Call order sets registration order. addBoldNumberFormat is declared before
        // addItalicCenteredFormat but runs after it, and the data-side methods run after all their
        // label-side counterparts.
        addHeaderStyle();
        addPlainFormat();
        addFontFormatOne();
        addFontFormatTwo();
        addPlainFormatTwo();
        addItalicCenteredFormat();
        addRightAlignFormat();
        addWrappedFormat();
        addBoldNumberFormat();
        addTopBorderFormat();
        addSuperscriptFormat() ;
        addHeaderRowFormat() ;
        addHeaderRowFieldFormat() ;
        addInsideFormat() ;
        addOutlineHeaderFormat() ;
        addDiagonalBorderFormat() ;
        addColumnHeaderFormat() ;
        addWrapTextFormat() ;
        addWrapTextDataFormat() ;
        addInsideDataFormat() ;
        addDiagonalBorderDataFormat() ;
        addColumnHeaderDataFormat() ;
        addTextFormat() ;
        addHiddenFormat() ;
    }

    private void addHeaderStyle()
    {
        // A bare CellStyle with only a thin, medium top border. It is registered first and covers
        // the same (1, 15, 15, 24575) range that addHeaderRowFormat later styles with
        // createHeaderStyle.
        CellStyle headerStyle = new CellStyle(getContext());
        setTopBorder(headerStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.MEDIUM) ;

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(headerStyle);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 24575));

        addSelection(selection);
    }

    private void addPlainFormat()
    {
        Selection selection = Selection.labelArea(getContext(), false);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addFontFormatOne()
    {
        Selection selection = Selection.stripeArea(getContext(), (short) 1, 15);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addFontFormatTwo()
    {
        Selection selection = Selection.stripeArea(getContext(), (short) 2, 15);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addPlainFormatTwo()
    {
        Selection selection = Selection.buttonArea(getContext(), false);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addBoldNumberFormat()
    {
        // The same arguments as cellStyle except TextJustify.FILL, so it is built separately for
        // the label-only axisArea(2) selection.
        CellStyle boldNumberStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.FILL);

        Selection selection = Selection.axisArea(getContext(), (short) 2);
        selection.setLabelOnly(true);
        selection.setStyle(boldNumberStyle);
        addSelection(selection);
    }

    private void addItalicCenteredFormat()
    {
        // Centered variant of the cellStyle fill for label-only grand-total cells on area(false,
        // false, false).
        CellStyle italicCenteredStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.CENTER);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setGrandTotal(true);
        selection.setStyle(italicCenteredStyle);
        addSelection(selection);
    }

    private void addRightAlignFormat()
    {
        // The data-side grand-total selection uses area(false, true, false) and the shared
        // cellStyle. Both flags are set explicitly, dataOnly before labelOnly.
        Selection selection = Selection.area(getContext(), false, true, false);
        selection.setDataOnly(true);
        selection.setLabelOnly(false);
        selection.setGrandTotal(true);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addWrappedFormat()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setOutline(true);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addTopBorderFormat()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(cellStyle);
        // Label-only selection over (2, 15, 15, 8191) with the shared cellStyle. addHiddenFormat's
        // data-side range ends in 8190 instead.
        selection.addRange(new ConditionRange((short) 2, 15, 15, 8191));
        addSelection(selection);
    }

    private void addSuperscriptFormat()
    {
        // DARK2 medium fill with light text and FILL justification for labels in (2, 8, 15, 1).
        // addTextFormat styles the data side of that same range with createDataStyle.
        CellStyle superscriptStyle = createFillStyle(ThemeColor.DARK2, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.FILL);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(superscriptStyle);
        selection.addRange(new ConditionRange((short) 2, 8, 15, 1));
        addSelection(selection);
    }

    private void addTextFormat()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(createDataStyle());
        selection.addRange(new ConditionRange((short) 2, 8, 15, 1));
        addSelection(selection);
    }

    private void addHiddenFormat()
    {
        // null is passed as the theme color, so what this style looks like is left to
        // createThemeTextStyle. It is the only style in these sheets built without a ThemeColor
        // value.
        CellStyle underscriptStyle = createThemeTextStyle(null, TextJustify.LEFT);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(underscriptStyle);
        selection.addRange(new ConditionRange((short) 2, 15, 15, 8190));
        addSelection(selection);
    }

    private void addHeaderRowFormat()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(createHeaderStyle());
        // addHeaderRowFormat and addHeaderRowFieldFormat each take a fresh createHeaderStyle call
        // on the same range and differ only by the field-header flag.
        selection.addRange(new ConditionRange((short) 1, 15, 15, 24575));
        addSelection(selection);
    }

    private void addHeaderRowFieldFormat()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setFieldHeader(true);
        selection.setLabelOnly(true);
        selection.setStyle(createHeaderStyle());
        selection.addRange(new ConditionRange((short) 1, 15, 15, 24575));
        addSelection(selection);
    }

    private void addInsideFormat()
    {
        // ACCENT3 theme fill for field-header labels in (1, 1, 15, 1). addInsideDataFormat builds
        // the same fill for the data side.
        CellStyle insideFormatStyle = createThemeFillStyle(ThemeColor.ACCENT3);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(insideFormatStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 1));
        addSelection(selection);
    }

    private void addOutlineHeaderFormat()
    {
        CellStyle outlineHeaderStyle = createOutlineHeaderStyle();
        // Outline header style with a double, medium horizontal border on area(true, true, false).
        // Only the start index is set, to 1, and the end index is left as area() makes it.
        setHorizontalBorder(outlineHeaderStyle, BaseStyleRecord.LineStyle.DOUBLE, BaseStyleRecord.BorderShade.MEDIUM) ;

        Selection selection = Selection.area(getContext(), true, true, false);
        selection.setLabelOnly(true);
        selection.setStyle(outlineHeaderStyle);
        selection.setFieldHeader(true);
        selection.setStartIndex(1);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addDiagonalBorderFormat()
    {
        CellStyle diagonalBorderStyle = createFillStyle(ThemeColor.DARK2, FillShade.MEDIUM, TextShade.DARK, TextJustify.CENTER);

        // The same area arguments and the same (1, 2, 15, 1) range as addOutlineHeaderFormat, but
        // with both indices 0 and a centered DARK2 fill. The index settings are what separate the
        // two selections.
        Selection selection = Selection.area(getContext(), true, true, false);
        selection.setLabelOnly(true);
        selection.setStyle(diagonalBorderStyle);
        selection.setFieldHeader(true);
        selection.setStartIndex(0);
        selection.setEndIndex(0);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addColumnHeaderFormat()
    {
        CellStyle columnHeaderStyle = createColumnHeaderStyle();

        // Two border setters act on one style: a double, medium vertical border, then a medium,
        // light horizontal one. addColumnHeaderDataFormat applies only the horizontal border.
        setVerticalBorder(columnHeaderStyle, BaseStyleRecord.LineStyle.DOUBLE, BaseStyleRecord.BorderShade.MEDIUM);
        setHorizontalBorder(columnHeaderStyle, BaseStyleRecord.LineStyle.MEDIUM, BaseStyleRecord.BorderShade.LIGHT) ;

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(columnHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }

   private void addWrapTextFormat(){
		// Text style for labels in (1, 8, 15, 1) without the field-header flag. Its data-side
		// partner uses the same arguments with GENERAL justification and a double light bottom
		// border.
		CellStyle wrapTextStyle = createTextStyle(ThemeColor.DARK2, FillShade.DARK, TextShade.NONE, TextJustify.CENTER) ;

		Selection selection = Selection.area(getContext(), false, false, false) ;
		selection.setLabelOnly(true) ;
		selection.setStyle(wrapTextStyle) ;
		selection.addRange(new ConditionRange((short) 1, 8, 15, 1)) ;
		addSelection(selection);
	}

    private void addWrapTextDataFormat()
    {
        CellStyle wrapTextStyle = createTextStyle(ThemeColor.DARK2, FillShade.DARK, TextShade.NONE, TextJustify.GENERAL);
        setBottomBorder(wrapTextStyle, BaseStyleRecord.LineStyle.DOUBLE, BaseStyleRecord.BorderShade.LIGHT);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(wrapTextStyle);
        selection.addRange(new ConditionRange((short) 1, 8, 15, 1));
        addSelection(selection);
    }

    private void addInsideDataFormat()
    {
        CellStyle insideFormatStyle = createThemeFillStyle(ThemeColor.ACCENT3);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(insideFormatStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 1));
        addSelection(selection);
    }

    private void addDiagonalBorderDataFormat()
    {
        // Data-side style for range (1, 2, 15, 1), with GENERAL instead of CENTER and a plain
        // area(false, false, false) without indices, unlike the label-side
        // addDiagonalBorderFormat.
        CellStyle diagonalBorderStyle = createFillStyle(ThemeColor.DARK2, FillShade.MEDIUM, TextShade.DARK, TextJustify.GENERAL);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(diagonalBorderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addColumnHeaderDataFormat()
    {
        // The data-side column header keeps the medium light horizontal border but not the double
        // vertical border that addColumnHeaderFormat adds for labels.
        CellStyle columnHeaderStyle = createColumnHeaderStyle();
        setHorizontalBorder(columnHeaderStyle, BaseStyleRecord.LineStyle.MEDIUM, BaseStyleRecord.BorderShade.LIGHT);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(columnHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }

}
