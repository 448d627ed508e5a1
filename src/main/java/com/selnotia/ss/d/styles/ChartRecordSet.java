/*
 * Builds a fixed list of styled selections and registers them with the inherited base record under
 * the standard category. The constructor runs each builder once, and each builder does the same
 * steps: it makes a CellStyle with the inherited helpers, adjusts its borders, wraps it in a
 * Selection bound to owner(), sets position flags, a row or column pin or a ConditionRange, and
 * passes it to add(). The builders share no state except the base record, so the only tie between
 * them is the order in which their entries reach add(). Many builders come in pairs that share a
 * style or range and differ mainly in whether the entry marks start or end.
 */
package com.selnotia.ss.d.styles;

import com.selnotia.graphics.Palette;
import com.selnotia.ss.layout.BaseStyleRecord;
import com.selnotia.ss.layout.CellStyle;
import com.selnotia.ss.layout.ConditionRange;
import com.selnotia.ss.layout.Selection;
import com.selnotia.ss.layout.WorkbookContext;

public class ChartRecordSet extends BaseStyleRecord {

    /**
     * Each builder call adds one entry, so this call sequence fixes the entry order. Moving a call
     * moves its entry, while moving a method body in the source changes nothing.
     */
    public ChartRecordSet(WorkbookContext ctx) {
        super(ctx,Category.STANDARD);
        addChartDefaults();
        addChartSeriesA();
        addChartSeriesB();
        addChartAxisA();
        addChartAxisB();
        addChartLegend();
        addChartTitle();
        addChartGridlines();
        addChartFrame();
        addChartAxisLine();
        addChartAxisTicks();
        addChartAxisLabels();
        addChartAxisScale();
        addChartMarkers();
        addChartTrendline();
        addChartErrorBars();
        addChartPlotArea();
        addChartSeriesText();
        addChartSeriesFormat();
        addChartSeriesValues();
        addChartSeriesCategories();
        // Data labels are added last, even though their builder is written directly after the
        // legend builder, because only this call sequence decides the order.
        addChartDataLabels();
    }

    private void addChartDefaults() {
        // The default entry carries the inherited style instead of a built one, so it adds no
        // fill, font or border of its own.
        Selection sel = Selection.createDefault(owner(), false);
        sel.setStyle(inheritedStyle());
        add(sel);
    }

    private void addChartSeriesA() {
        CellStyle cs = shadedStyle(Shade.LIGHT,FontStyle.BOLD);
        setRightBorder(cs, LineStyle.THIN, LineColor.DARK);
        setBottomBorder(cs, LineStyle.THIN, LineColor.DARK);
        // Stripes 1 and 2 both take 15 as their second argument. The first gets a bold shaded
        // style with right and bottom borders, and the second gets an alternate style with left
        // and right borders.
        Selection sel = Selection.createStripe(owner(), (short)1,15);
        sel.setStyle(cs);
        add(sel);
    }

    private void addChartSeriesB() {
        CellStyle cs = newAlternateStyle();
        setLeftBorder(cs, LineStyle.THIN, LineColor.DARK);
        setRightBorder(cs, LineStyle.THIN, LineColor.DARK);
        Selection sel = Selection.createStripe(owner(), (short)2,15);
        sel.setStyle(cs);
        add(sel);
    }

    private void addChartAxisA() {
        // Both axis entries use the same pale diagonal fill and are both exclusive. This one sets
        // start to true, and addChartAxisB sets it to false.
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.PALE, Pattern.DIAGONAL, FontStyle.REGULAR);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setExclusive(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addChartAxisB() {
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.PALE, Pattern.DIAGONAL, FontStyle.REGULAR);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setExclusive(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addChartLegend() {
        CellStyle base = shadedStyle(Shade.LIGHT, FontStyle.BOLD);
        setRightBorder(base, LineStyle.DASHED, LineColor.DARK);
        setBottomBorder(base, LineStyle.DASHED, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        // Legend and gridlines both have dashed dark right and bottom borders and the compact
        // flag. The legend uses shadedStyle and marks start, while gridlines use textStyle, clear
        // start and set end.
        sel.setCompact(true);
        sel.setStyle(base);
        add(sel);
    }

    private void addChartDataLabels() {
        CellStyle base = newAlternateStyle();
        setLeftBorder(base, LineStyle.THIN, LineColor.DARK);
        setRightBorder(base, LineStyle.THIN, LineColor.DARK);
        setBottomBorder(base, LineStyle.THIN, LineColor.DARK);
        // Besides the left, right and bottom borders, the vertical border is set too, and the
        // entry comes from createSingle rather than create.
        setVerticalBorder(base, LineStyle.THIN, LineColor.DARK);
        Selection sel = Selection.createSingle(owner(), false);
        sel.setStart(true);
        sel.setStyle(base);
        add(sel);
    }

    private void addChartTitle() {
        CellStyle cs = coloredTextStyle(Shade.LIGHT, FontStyle.BOLD, Palette.LIGHT_TEXT);
        // Of the compact entries here, only the title is created with its first flag true, and it
        // pins the start row and start column to 0.
        Selection sel = Selection.create(owner(), true,false,false);
        sel.setStart(true);
        sel.setCompact(true);
        sel.setStyle(cs);
        sel.setStartRow(0);
        sel.setStartColumn(0);
        add(sel);
    }

    private void addChartGridlines() {
        CellStyle cs = textStyle(Shade.LIGHT, FontStyle.BOLD);
        setRightBorder(cs, LineStyle.DASHED, LineColor.DARK);
        setBottomBorder(cs, LineStyle.DASHED, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setCompact(true);
        sel.setStyle(cs);
        add(sel);
    }

    private void addChartMarkers() {
        CellStyle base = coloredTextStyle(Shade.LIGHT,FontStyle.BOLD, Palette.LIGHT_TEXT);
        setRightBorder(base, LineStyle.MEDIUM, LineColor.DARK);
        // Markers are chosen by type 2 through createForType instead of by a ConditionRange. They
        // get light text and a medium right border.
        Selection sel = Selection.createForType(owner(), (short)2);
        sel.setStart(true);
        sel.setStyle(base);
        add(sel);
    }

    private void addChartTrendline() {
        CellStyle base = coloredTextStyle(Shade.LIGHT, FontStyle.BOLD,Palette.LIGHT_TEXT);
        setRightBorder(base, LineStyle.MEDIUM, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(base);
        // Trendline uses the same light-text style and medium right border as markers but selects
        // through a ConditionRange. Its second value is 0, the lowest second value in this file.
        sel.setRange(new ConditionRange((short)2,0,15,1));
        add(sel);
    }

    private void addChartErrorBars() {
        CellStyle cs = filledTextStyle(Shade.DARK, Tint.PALE, Pattern.DIAGONAL, FontStyle.BOLD, Palette.LIGHT_TEXT);
        setRightBorder(cs, LineStyle.DASHED, LineColor.DARK);
        Selection sel = Selection.create(owner(), true,false,false);
        sel.setStart(true);
        sel.setStyle(cs);
        // Error bars pin the end row and end column to 0, where the title and plot area pin the
        // start ones. The range differs from the trendline's only in its second value, 1 instead
        // of 0.
        sel.setEndRow(0);
        sel.setEndColumn(0);
        sel.setRange(new ConditionRange((short)2,1,15,1));
        add(sel);
    }

    private void addChartPlotArea() {
        CellStyle cs = coloredTextStyle(Shade.LIGHT, FontStyle.BOLD, Palette.LIGHT_TEXT);
        setRightBorder(cs, LineStyle.DASHED, LineColor.DARK);
        Selection sel = Selection.create(owner(), true,false,false);
        sel.setStart(true);
        sel.setStyle(cs);
        sel.setStartRow(0);
        sel.setStartColumn(0);
        // The plot area keeps the first three range values of the error bars but ends in 8190
        // instead of 1. The same pair of final values, 1 and 8190, appears again in the series
        // text and series format entries.
        sel.setRange(new ConditionRange((short)2,1,15,8190));
        add(sel);
    }

   private void addChartSeriesText() {
        Selection sel = Selection.create(owner(), false, false, false);
        sel.setStart(true);
        sel.setStyle(inheritedStyle());
        // Series text and series format both use the inherited style, so they add no look of their
        // own. They differ only in the last range value, 1 here and 8190 in addChartSeriesFormat.
        sel.setRange(new ConditionRange((short) 2, 6, 15, 1));
        add(sel);
    }

    private void addChartSeriesFormat() {
        Selection sel = Selection.create(owner(), false, false, false);
        sel.setStart(true);
        sel.setStyle(inheritedStyle());
        sel.setRange(new ConditionRange((short) 2, 6, 15, 8190));
        add(sel);
    }

    private void addChartSeriesValues() {
        CellStyle cs = shadedStyle(Shade.LIGHT,FontStyle.BOLD_ITALIC);
        setRightBorder(cs, LineStyle.MEDIUM, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setStyle(cs);
        // Series values is the only entry here whose range ends in 8191. Its categories partner
        // shares the first three values, 2, 8 and 15.
        sel.setRange(new ConditionRange((short)2,8,15,8191));
        add(sel);
    }

    private void addChartSeriesCategories() {
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        // blankStyle is used only here. This end entry pairs with the start entry for series
        // values.
        sel.setStyle(blankStyle());
        sel.setRange(new ConditionRange((short)2,8,15,1));
        add(sel);
    }

    private void addChartFrame() {
        CellStyle cs = newAlternateStyle();
        // The frame is created with its first two flags true and pins the start row and column to
        // 0. Its range starts with 1 rather than the 2 used by the series, plot and error-bar
        // entries.
        Selection sel = Selection.create(owner(), true,true,false);
        sel.setStart(true);
        sel.setStyle(cs);
        sel.setStartRow(0);
        sel.setStartColumn(0);
        sel.setRange(new ConditionRange((short)1,1,15,1));
        add(sel);
    }

    private void addChartAxisLine() {
        CellStyle cs = filledStyle(Shade.LIGHT, Tint.MUTED, Pattern.MEDIUM_GRAY, FontStyle.REGULAR);
        // Axis line and axis ticks share a muted medium-gray fill and the range 1, 1, 15, 8190.
        // The line sets start, clears end and adds a vertical border; the ticks do the reverse and
        // add a right border.
        setVerticalBorder(cs, LineStyle.THIN, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setEnd(false);
        sel.setStyle(cs);
        sel.setRange(new ConditionRange((short)1,1,15,8190));
        add(sel);
    }

    private void addChartAxisTicks() {
        CellStyle base = filledStyle(Shade.LIGHT, Tint.MUTED, Pattern.MEDIUM_GRAY, FontStyle.REGULAR);
        setRightBorder(base, LineStyle.THIN, LineColor.DARK);
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(base);
        sel.setRange(new ConditionRange((short)1,1,15,8190));
        add(sel);
    }

    private void addChartAxisLabels() {
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(true);
        sel.setEnd(false);
        sel.setStyle(inheritedStyle());
        // Axis labels and axis scale carry only the inherited style on the range 1, 2, 15, 8190.
        // The labels entry is the start entry and the scale entry is the end entry.
        sel.setRange(new ConditionRange((short)1,2,15,8190));
        add(sel);
    }

    private void addChartAxisScale() {
        Selection sel = Selection.create(owner(), false,false,false);
        sel.setStart(false);
        sel.setEnd(true);
        sel.setStyle(inheritedStyle());
        sel.setRange(new ConditionRange((short)1,2,15,8190));
        add(sel);
    }

}
