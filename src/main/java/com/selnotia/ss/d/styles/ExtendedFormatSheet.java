/*
 * Builds a MEDIUM-category table style from thirty-two selections, passing false as the
 * superclass's second flag where the other two sheets pass true. Four private helpers each turn a
 * TextJustify into a CellStyle with a fixed theme color, fill shade and text shade. The cellStyle
 * field holds one accent fill, built once in the constructor and attached to two selections. The
 * constructor then calls each add method once. Each method creates a Selection from getContext(),
 * sets flags, indices and ConditionRange entries, attaches a style and hands it to addSelection.
 * Many methods form pairs over the same area and range, one label-only and one data-only, and
 * usually differ only in justification or in the helper that builds the style.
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
public class ExtendedFormatSheet extends BaseStyleRecord
{
    /**
     * addZeroStyle and addFontStyleTwo attach this same object by reference, so a change made to
     * it through one selection shows in the other. Its value equals
     * accentFillStyle(TextJustify.CENTER).
     */
    private final CellStyle cellStyle;

    public ExtendedFormatSheet(WorkbookContext workbookContext)
    {
        super(workbookContext, true, false, BaseStyleRecord.StyleCategory.MEDIUM);
        // Must be assigned before the add calls, because addZeroStyle and addFontStyleTwo read it;
        // if it were assigned after them, those two would pass null to setStyle.
        this.cellStyle = accentFillStyle(TextJustify.CENTER);

        addDefaultFormat();
        addPlainStyle();
        addZeroStyle();
        addLinkStyle();
        addFontStyleOne();
        addFontStyleTwo();
        // Registration follows this call order, not declaration order. For example, addBoldStyle
        // is declared before addItalicStyle but runs four calls after it, and addLockedStyle runs
        // last.
        addFontStyleThree();
        addFontStyleFour();
        addItalicStyle();
        addLinkedStyle();
        addWrapStyle();
        addBoldStyle();
        addCenteredStyle();
        addTopBorderStyle();
        addBottomBorderStyle();
        addIndentStyle();
        addHeaderStyle();
        addHeaderBoldStyle();
        addShrinkStyle();
        addRotatedStyle();
        addRightStyle();
        addFillStyle();
        addDateStyle() ;
        addBottomLineStyle() ;
        addBorderStyle() ;
        addThinBorderStyle() ;
        addDoubleBorderStyle() ;
        addDottedStyle() ;
        addStripedStyle() ;
        addTextStyle() ;
        addColoredStyle() ;
        addLockedStyle() ;
    }

    /**
     * Same arguments as darkFillStyle (DARK2, DARKEST fill, no text shade), but built with
     * createTextStyle instead of createFillStyle. addFillStyle and addBorderStyle use this
     * variant, while addRightStyle, addBottomLineStyle, addDottedStyle and addColoredStyle use the
     * fill one.
     */
    private CellStyle darkTextStyle(TextJustify textJustify)
    {
        return createTextStyle(ThemeColor.DARK2, FillShade.DARKEST, TextShade.NONE, textJustify);
    }

    private CellStyle darkFillStyle(TextJustify textJustify)
    {
        return createFillStyle(ThemeColor.DARK2, FillShade.DARKEST, TextShade.NONE, textJustify);
    }

    /**
     * The accent fill used by most label-only selections: ACCENT1 with a DARKER fill and LIGHT
     * text. The cellStyle field is this helper called with CENTER.
     */
    private CellStyle accentFillStyle(TextJustify textJustify)
    {
        return createFillStyle(ThemeColor.ACCENT1, FillShade.DARKER, TextShade.LIGHT, textJustify);
    }

    /**
     * The inverse shading of accentFillStyle, with a LIGHT fill and DARKER text on ACCENT1. It
     * serves the grand-total pair and the (1, 1, ...) range selections.
     */
    private CellStyle paleAccentStyle(TextJustify textJustify)
    {
        return createFillStyle(ThemeColor.ACCENT1, FillShade.LIGHT, TextShade.DARKER, textJustify);
    }

    private void addDefaultFormat()
    {
        // Built with the bare CellStyle constructor rather than a helper, so the only settings
        // applied here are thin, dark top and bottom borders. It goes on wholeArea, the first
        // selection registered.
        CellStyle outlineHeaderStyle = new CellStyle(getContext());
        setTopBorder(outlineHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.DARK);
        setBottomBorder(outlineHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.DARK);

        Selection selection = Selection.wholeArea(getContext());
        selection.setStyle(outlineHeaderStyle);
        addSelection(selection);
    }

    private void addPlainStyle()
    {
        Selection selection = Selection.labelArea(getContext(), false);
        selection.setStyle(accentFillStyle(TextJustify.GENERAL));
        addSelection(selection);
    }

    private void addZeroStyle()
    {
        // The only selection that calls setLevel. Passing true to labelArea, together with start
        // index, end index and level all 0, narrows it relative to addPlainStyle, and it takes the
        // shared centered cellStyle.
        Selection selection = Selection.labelArea(getContext(), true);
        selection.setStartIndex(0);
        selection.setEndIndex(0);
        selection.setLevel(0);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addLinkStyle()
    {
        // Data-side selection over the same wholeArea as addDefaultFormat, using createDataStyle.
        // labelOnly is cleared explicitly before dataOnly is set.
        Selection selection = Selection.wholeArea(getContext());
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(createDataStyle());
        addSelection(selection);
    }

    private void addFontStyleOne()
    {
        Selection selection = Selection.stripeArea(getContext(), (short) 1, 15);
        selection.setStyle(accentFillStyle(TextJustify.GENERAL));
        addSelection(selection);
    }

    private void addFontStyleTwo()
    {
        // Same first argument as addFontStyleOne but 1 instead of 15 as the second, and it
        // attaches the shared centered cellStyle instead of a new GENERAL accent fill.
        Selection selection = Selection.stripeArea(getContext(), (short) 1, 1);
        selection.setStyle(cellStyle);
        addSelection(selection);
    }

    private void addFontStyleThree()
    {
        Selection selection = Selection.stripeArea(getContext(), (short) 2, 15);
        selection.setStyle(accentFillStyle(TextJustify.GENERAL));
        addSelection(selection);
    }

    private void addFontStyleFour()
    {
        Selection selection = Selection.buttonArea(getContext(), false);
        selection.setStyle(accentFillStyle(TextJustify.GENERAL));
        addSelection(selection);
    }

    private void addBoldStyle()
    {
        // Label-side half of the axisArea(2) pair: accent fill with FILL justification.
        // addCenteredStyle covers the data side of the same axis with a DARK2 theme text style
        // aligned LEFT.
        CellStyle boldStyle = accentFillStyle(TextJustify.FILL);

        Selection selection = Selection.axisArea(getContext(), (short) 2);
        selection.setLabelOnly(true);
        selection.setStyle(boldStyle);
        addSelection(selection);
    }

    private void addCenteredStyle()
    {
        CellStyle centeredStyle = createThemeTextStyle(ThemeColor.DARK2, TextJustify.LEFT);

        Selection selection = Selection.axisArea(getContext(), (short) 2);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(centeredStyle);
        addSelection(selection);
    }

    private void addTopBorderStyle()
    {
        // addTopBorderStyle and addBottomBorderStyle both use area(false, true, false) with
        // grandTotal set and the pale accent style plus a thick light horizontal border. Label
        // cells are centered and data cells are LEFT-aligned.
        CellStyle outlineBorderStyle = paleAccentStyle(TextJustify.CENTER);
        setHorizontalBorder(outlineBorderStyle, BaseStyleRecord.LineStyle.THICK, BaseStyleRecord.BorderShade.LIGHT);

        Selection selection = Selection.area(getContext(), false, true, false);
        selection.setLabelOnly(true);
        selection.setGrandTotal(true);
        selection.setStyle(outlineBorderStyle);
        addSelection(selection);
    }

    private void addBottomBorderStyle()
    {
        CellStyle columnBorderStyle = paleAccentStyle(TextJustify.LEFT);
        setHorizontalBorder(columnBorderStyle, BaseStyleRecord.LineStyle.THICK, BaseStyleRecord.BorderShade.LIGHT);

        Selection selection = Selection.area(getContext(), false, true, false);
        selection.setDataOnly(true);
        selection.setLabelOnly(false);
        selection.setGrandTotal(true);
        selection.setStyle(columnBorderStyle);
        addSelection(selection);
    }

    private void addItalicStyle()
    {
        // addItalicStyle and addLinkedStyle split the outline selection into labels (accent fill,
        // LEFT) and data (createDataStyle).
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setOutline(true);
        selection.setStyle(accentFillStyle(TextJustify.LEFT));
        addSelection(selection);
    }

    private void addLinkedStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setOutline(true);
        selection.setStyle(createDataStyle());
        addSelection(selection);
    }

    private void addWrapStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(accentFillStyle(TextJustify.LEFT));
        // Shares the range (2, 15, 15, 8191) with addLockedStyle, its data-side partner, which is
        // declared just below but registered last by the constructor.
        selection.addRange(new ConditionRange((short) 2, 15, 15, 8191));
        addSelection(selection);
    }

    private void addLockedStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(createDataStyle());
        selection.addRange(new ConditionRange((short) 2, 15, 15, 8191));
        addSelection(selection);
    }

    private void addIndentStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(accentFillStyle(TextJustify.FILL));
        // Label-only accent fill with FILL justification for range (2, 8, 15, 1); no data-side
        // selection uses this range in this sheet.
        selection.addRange(new ConditionRange((short) 2, 8, 15, 1));
        addSelection(selection);
    }

    private void addHeaderStyle()
    {
        CellStyle headerStyle = createHeaderStyle();

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(headerStyle);
        // addHeaderStyle and addHeaderBoldStyle each build a separate createHeaderStyle for the
        // same range (1, 15, 15, 24575). The second differs only by setting the field-header flag.
        selection.addRange(new ConditionRange((short) 1, 15, 15, 24575));
        addSelection(selection);
    }

    private void addHeaderBoldStyle()
    {
        CellStyle headerStyle = createHeaderStyle();

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setFieldHeader(true);
        selection.setLabelOnly(true);
        selection.setStyle(headerStyle);
        selection.addRange(new ConditionRange((short) 1, 15, 15, 24575));
        addSelection(selection);
    }

    private void addShrinkStyle()
    {
        // The true first argument to area and the start and end index of 0 narrow this
        // field-header selection over (1, 1, 15, 1). addThinBorderStyle uses the same pale
        // centered style on (1, 1, 15, 8190) without the field-header flag.
        Selection selection = Selection.area(getContext(), true, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(paleAccentStyle(TextJustify.CENTER));
        selection.setFieldHeader(true);
        selection.setStartIndex(0);
        selection.setEndIndex(0);
        selection.addRange(new ConditionRange((short) 1, 1, 15, 1));
        addSelection(selection);
    }

    private void addRotatedStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        // addRotatedStyle and addDateStyle form the field-header pair for range (1, 2, 15, 1):
        // createLabelStyle for labels, createDateStyle for data.
        selection.setStyle(createLabelStyle());
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addRightStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        // addRightStyle and addBottomLineStyle form the field-header pair for range (1, 4, 15, 1),
        // both with the dark fill, centered for labels and LEFT for data.
        selection.setStyle(darkFillStyle(TextJustify.CENTER));
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }

    private void addFillStyle()
    {
        // addFillStyle and addBorderStyle cover range (1, 8, 15, 1) without the field-header flag,
        // using the createTextStyle-based dark style, centered for labels and LEFT for data.
        CellStyle fillStyle = darkTextStyle(TextJustify.CENTER);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(fillStyle);
        selection.addRange(new ConditionRange((short) 1, 8, 15, 1));
        addSelection(selection);
    }

    private void addDateStyle()
    {
        CellStyle dateStyle = createDateStyle();

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(dateStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 2, 15, 1));
        addSelection(selection);
    }

    private void addBottomLineStyle()
    {
        CellStyle bottomLineStyle = darkFillStyle(TextJustify.LEFT);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(bottomLineStyle);
        selection.setFieldHeader(true);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 1));
        addSelection(selection);
    }

    private void addBorderStyle()
    {
        CellStyle rowHeaderStyle = darkTextStyle(TextJustify.LEFT);

        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(rowHeaderStyle);
        selection.addRange(new ConditionRange((short) 1, 8, 15, 1));
        addSelection(selection);
    }

    private void addThinBorderStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        selection.setStyle(paleAccentStyle(TextJustify.CENTER));
        // Pairs with addStripedStyle on (1, 1, 15, 8190), using the pale accent style centered for
        // labels and LEFT for data. These 8190-ended ranges carry no field-header flag.
        selection.addRange(new ConditionRange((short) 1, 1, 15, 8190));
        addSelection(selection);
    }

    private void addDoubleBorderStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(true);
        // Same label and date styles as the addRotatedStyle and addDateStyle pair, but on (1, 2,
        // 15, 8190) without the field-header flag; addTextStyle is the data-side partner.
        selection.setStyle(createLabelStyle());
        selection.addRange(new ConditionRange((short) 1, 2, 15, 8190));
        addSelection(selection);
    }

    private void addDottedStyle()
    {
        CellStyle columnHeaderStyle = darkFillStyle(TextJustify.CENTER);
        // Dark fill with a thin dark horizontal border on area(false, true, false) over (1, 4, 15,
        // 8190). addColoredStyle repeats it for data with LEFT justification.
        setHorizontalBorder(columnHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.DARK);

        Selection selection = Selection.area(getContext(), false, true, false);
        selection.setLabelOnly(true);
        selection.setStyle(columnHeaderStyle);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 8190));
        addSelection(selection);
    }

    private void addStripedStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(paleAccentStyle(TextJustify.LEFT));
        selection.addRange(new ConditionRange((short) 1, 1, 15, 8190));
        addSelection(selection);
    }

    private void addTextStyle()
    {
        Selection selection = Selection.area(getContext(), false, false, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(createDateStyle());
        selection.addRange(new ConditionRange((short) 1, 2, 15, 8190));
        addSelection(selection);
    }

    private void addColoredStyle()
    {
        CellStyle coloredHeaderStyle = darkFillStyle(TextJustify.LEFT);
        setHorizontalBorder(coloredHeaderStyle, BaseStyleRecord.LineStyle.THIN, BaseStyleRecord.BorderShade.DARK);

        Selection selection = Selection.area(getContext(), false, true, false);
        selection.setLabelOnly(false);
        selection.setDataOnly(true);
        selection.setStyle(coloredHeaderStyle);
        selection.addRange(new ConditionRange((short) 1, 4, 15, 8190));
        addSelection(selection);
    }
}
