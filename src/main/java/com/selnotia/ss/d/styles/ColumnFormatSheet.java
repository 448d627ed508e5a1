/*
 * Builds a MEDIUM-category table style from eighteen selections. Each selection pairs an area of
 * the layout with a CellStyle; the area is a label area, a stripe, the button area, an axis, or an
 * area narrowed by flags and ConditionRange entries. The class keeps no fields of its own, so the
 * only ordering is the sequence of calls in the constructor. Each add method follows the same
 * steps: it builds a style through BaseStyleRecord helpers, creates a Selection from getContext(),
 * sets its flags, attaches the style and passes the selection to addSelection. The first ten use
 * an ACCENT1 medium fill, and the field-header ones after them switch to DARK2 or header helper
 * styles.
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
public class ColumnFormatSheet extends BaseStyleRecord
{
    public ColumnFormatSheet(WorkbookContext workbookContext)
    {
        super(workbookContext, true, true,BaseStyleRecord.StyleCategory.MEDIUM);

        // The calls run in this sequence, not in name order: addColumnFive, addColumnSix and
        // addColumnSeven reach addSelection before addColumnFour, which is the eighth of the
        // eighteen calls.
        addColumnDefault();
        addColumnOne();
        addColumnTwo();
        addColumnThree();
        addColumnFive();
        addColumnSix();
        addColumnSeven();
        addColumnFour();
        addColumnEight();
        addColumnNine();
        addColumnTen();
        addColumnTwelve();
        addColumnThirteen();
        addColumnFourteen();
        addColumnFifteen();
        addColumnSixteen();
        addColumnSeventeen();
        addColumnEighteen();
    }

    /**
     * Calls createFillStyle again on every use instead of keeping one style in a field, so
     * addColumnDefault, addColumnThree, addColumnSeven and addColumnEight each attach the result
     * of their own call. The arguments match the fill built inline in addColumnOne and
     * addColumnTwo.
     */
    private CellStyle sharedStyle()
    {
        return createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.GENERAL);
    }

    private void addColumnDefault()
    {
        Selection selection = Selection.labelArea(getContext(), false);
        selection.setStyle(sharedStyle());
        addSelection(selection);
    }

    private void addColumnOne()
    {
        // Same fill arguments as sharedStyle, but a thick, light horizontal border is then set on
        // it, so this method builds its own style rather than calling sharedStyle.
        CellStyle topBorderStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.GENERAL);
        setHorizontalBorder(topBorderStyle, BaseStyleRecord.LineStyle.THICK, BaseStyleRecord.BorderShade.LIGHT) ;

        // Differs from addColumnTwo only in the first stripeArea argument, 1 here and 2 there;
        // both attach an identically built bordered style with 15 as the second argument.
        Selection selection = Selection.stripeArea(getContext(), (short) 1, 15);
        selection.setStyle(topBorderStyle);
        addSelection(selection);
    }

    private void addColumnTwo()
    {
        CellStyle leftBorderStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.GENERAL);
        setHorizontalBorder(leftBorderStyle, BaseStyleRecord.LineStyle.THICK, BaseStyleRecord.BorderShade.LIGHT) ;

        Selection selection = Selection.stripeArea(getContext(), (short) 2, 15);
        selection.setStyle(leftBorderStyle);
        addSelection(selection);
    }

    private void addColumnThree()
    {
        // Button-area counterpart of addColumnDefault: the same sharedStyle fill, with false
        // passed to the area factory just as labelArea receives it.
        Selection selection = Selection.buttonArea(getContext(), false);
        selection.setStyle(sharedStyle());
        addSelection(selection);
    }

    private void addColumnFour()
    {
        // Uses the bordered fill of the stripe selections but with TextJustify.FILL in place of
        // GENERAL.
        CellStyle boldMarkerStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.FILL);
        setHorizontalBorder(boldMarkerStyle, BaseStyleRecord.LineStyle.THICK, BaseStyleRecord.BorderShade.LIGHT);

        // setLabelOnly(true) restricts the axisArea(2) selection to labels; no data-side selection
        // over this axis is registered in this sheet.
        Selection selection = Selection.axisArea(getContext(), (short) 2);
        selection.setLabelOnly(true);
        selection.setStyle(boldMarkerStyle);
        addSelection(selection);
    }

    private void addColumnFive()
    {
        // addColumnFive and addColumnSix build identical styles (ACCENT1, MEDIUM fill, DARKEST
        // text, CENTER) over the same area(false, true, false) grand-total selection. They differ
        // only in the label and data flags.
        CellStyle rotatedLeftTopLockedStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.DARKEST, TextJustify.CENTER);

        Selection selection = Selection.area(getContext(), false, true, false);
        selection.setLabelOnly(true);
        selection.setGrandTotal(true);
        selection.setStyle(rotatedLeftTopLockedStyle);
        addSelection(selection);
    }

    private void addColumnSix()
    {
        CellStyle rotatedTopLockedStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.DARKEST, TextJustify.CENTER);

        Selection selection = Selection.area(getContext(), false, true, false);
        // Both flags are set explicitly here, dataOnly to true and labelOnly to false, so the
        // result does not depend on what area() leaves in them.
        selection.setDataOnly(true);
        selection.setLabelOnly(false);
        selection.setGrandTotal(true);
        selection.setStyle(rotatedTopLockedStyle);
        addSelection(selection);
    }

    private void addColumnSeven()
    {
        // Label-only outline selection on the plain area, using sharedStyle with no border or
        // range.
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setOutline(true);
        selection.setStyle(sharedStyle());
        addSelection(selection);
    }

    private void addColumnEight()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(sharedStyle());
        // The four values (2, 15, 15, 8191) also appear in ExtendedFormatSheet.addWrapStyle and
        // MainFormatSheet.addTopBorderFormat, which likewise attach label-only ACCENT1 fills.
        selection.addRange(new ConditionRange((short) 2, 15, 15, 8191));
        addSelection(selection);
    }

    private void addColumnNine()
    {
        // Same fill as addColumnFour, with FILL justification but no border, applied to the
        // narrower range (2, 8, 15, 1).
        CellStyle rotatedMarkerStyle = createFillStyle(ThemeColor.ACCENT1, FillShade.MEDIUM, TextShade.LIGHT, TextJustify.FILL);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(rotatedMarkerStyle);
        selection.addRange(new ConditionRange((short) 2, 8, 15, 1));
        addSelection(selection);
    }

    private void addColumnTen()
    {
        // Starts from createOutlineHeaderStyle and adds a thin, light horizontal border. From here
        // on every selection sets the field-header flag.
        CellStyle borderedHeaderStyle = createOutlineHeaderStyle();
        setHorizontalBorder(borderedHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.LIGHT) ;

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(borderedHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 1));
        addSelection(selection);
    }

    private void addColumnTwelve()
    {
        CellStyle wrappedTextStyle = createFillStyle(ThemeColor.DARK2, FillShade.MEDIUM, TextShade.DARKEST, TextJustify.GENERAL);

        // The first area argument is true, and start and end index are both 0. This gives a second
        // selection over the same (1, 1, 15, 1) range as addColumnTen, told apart by those
        // settings and a DARK2 fill.
        Selection selection = Selection.area(getContext(), true, false, false);
        selection.setLabelOnly(true);
        selection.setStartIndex(0);
        selection.setEndIndex(0);
        selection.setStyle(wrappedTextStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 1));
        addSelection(selection);
    }

    private void addColumnThirteen()
    {
        // createColumnHeaderStyle is used as returned, without an extra border, for the
        // field-header range (1, 2, 15, 1).
        CellStyle bottomBorderStyle = createColumnHeaderStyle();

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(bottomBorderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addColumnFourteen()
    {
        CellStyle columnHeaderStyle = createColumnHeaderStyle();
        // The same column header style as addColumnThirteen, plus a thin light horizontal border,
        // for the range (1, 4, 15, 1).
        setHorizontalBorder(columnHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.LIGHT) ;

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(columnHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }

    private void addColumnFifteen()
    {
        // FillShade.NONE with MEDIUM text, on a true-flag area indexed 0 to 0, pairs with
        // addColumnFourteen over the same (1, 4, 15, 1) range, as addColumnTwelve pairs with
        // addColumnTen.
        CellStyle outlineHeaderStyle = createFillStyle(ThemeColor.DARK2, FillShade.NONE, TextShade.MEDIUM, TextJustify.GENERAL);

        Selection selection = Selection.area(getContext(), true, false, false);
        selection.setLabelOnly(true);
        selection.setStartIndex(0);
        selection.setEndIndex(0);
        selection.setStyle(outlineHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }

    private void addColumnSixteen()
    {
        CellStyle boldSheetHeaderStyle = createFillStyle(ThemeColor.DARK2, FillShade.MEDIUM, TextShade.DARKEST, TextJustify.GENERAL);
        setHorizontalBorder(boldSheetHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.LIGHT) ;

        Selection selection = Selection.area(getContext(), false, false, false);
        // Data-side counterpart of addColumnTen's range (1, 1, 15, 1): labelOnly is cleared,
        // dataOnly is set, and a bordered DARK2 fill replaces the outline header style.
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(boldSheetHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 1));
        addSelection(selection);
    }

    private void addColumnSeventeen()
    {
        CellStyle topBorderHeaderStyle = createColumnHeaderStyle();

        Selection selection = Selection.area(getContext(), false, false, false);
        // Data-side counterpart of addColumnThirteen: the same range and the same unbordered
        // column header style, with the label flag cleared and the data flag set.
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(topBorderHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addColumnEighteen()
    {
        // Data-side counterpart of addColumnFourteen's range (1, 4, 15, 1), using the DARK2 theme
        // fill with a thin light horizontal border.
        CellStyle thickBorderHeaderStyle = createThemeFillStyle(ThemeColor.DARK2);
        setHorizontalBorder(thickBorderHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.LIGHT) ;

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(thickBorderHeaderStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }
}
