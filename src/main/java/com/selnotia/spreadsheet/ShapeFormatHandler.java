/*
 * Moves the format of a drawing shape between the shape and this handler's parts. Font runs go
 * through filter, the text style through history, and then come alignment, layout and the Flagged
 * base. load reads a shape into the parts, store does the same with a checked read of the text
 * style, and apply writes the parts back onto a shape. Each handles the text format only when the
 * shape has one, and each ends with the base class. The book context, palette and drawing settings
 * all come from the sheet's workbook.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.DrawingOwner;
import com.selnotia.drawing.Flagged;
import com.selnotia.drawing.FormatCacheBase;
import com.selnotia.drawing.OlapSettings;
import com.selnotia.drawing.Shape;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.IndexedPalette;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

public class ShapeFormatHandler extends Flagged {
    SheetImpl sheet;
    Alignment2 alignment = new Alignment2(this);
    Layout layout = new Layout(this, true);
    Filter filter = new Filter(this);
    CellFormat2 history = new CellFormat2(this);

    protected ShapeFormatHandler(SheetImpl sheet, DrawingOwner sheetRef) {
        super(sheetRef);

        this.sheet = sheet;
    }

    @Override
    protected Mutable createCopy(CopyInfo info) {
        // Copying this handler is refused: both copy hooks throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyState(Const code, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    public Alignable getAlignable() {
        return alignment;
    }

    @Override
    public EngineContext getBook() {
        return sheet.workbook.getContext();
    }

    @Override
    public IndexedPalette getPalette() {
        return sheet.workbook.getPalette();
    }

    @Override
    public OlapSettings getWorkbookModel() {
        return sheet.workbook.getDrawingSettings();
    }

    @Override
    public void apply(Shape shape) {
        if (shape.hasTextFormat()) {
            FormatCacheBase cache = shape.formatCache;
            // Runs are rewritten only when the filter is on and holds changes; otherwise every run
            // keeps its font.
            if (filter.isEnabled() && filter.hasChanges()) {
                FormatRuns runs = cache.format.getRuns();
                int length = runs.getCount();
                for (int i = 0; i < length; i++) {
                    // The filter changes a copy of the run's font, and the run then takes the
                    // index the workbook gives for the changed font.
                    FontFormat font = new FontFormat(getContext());
                    font.copyFrom(runs.getFont(i));
                    filter.applyTo(font);
                    runs.setFont(i, sheet.workbook.getFontIndex(font));
                }

                // The runs are committed once, after every run has its new index.
                runs.commit();
            }

            // The text style is written into the cache before cache.apply so that the shape
            // receives it.
            history.writeTo(cache.format.getTextStyle());
            cache.apply(shape);
        }

        alignment.apply(shape);
        layout.apply(shape);

        super.apply(shape);
    }

    @Override
    public void load(Shape shape) throws XlsException {
        // Passing -1 as the low bound makes loadRuns load all of the runs.
        load(shape, -1, -1);
    }

    @Override
    public void store(Shape shape) throws XlsException {
        if (shape.hasTextFormat()) {
            FormatCacheBase cache = shape.formatCache;
            filter.store(null, cache.format.getRuns());
            cache.load(shape);
            history.readFromChecked(cache.format.getTextStyle());
        }

        alignment.store(shape);
        layout.store(shape);

        super.store(shape);
    }

    public void load(Shape shape, int low, int high) throws XlsException {
        if (shape.hasTextFormat()) {
            FormatCacheBase cache = shape.formatCache;
            loadRuns(cache.format.getRuns(), low, high);
            cache.load(shape);
            history.readFrom(cache.format.getTextStyle());
        }

        alignment.load(shape);
        layout.load(shape);

        super.load(shape);
    }

    // a valid character range loads only that part of the runs, otherwise all of them
    private void loadRuns(FormatRuns pending, int lastChar, int currentChar) {
        // Bounds 3 and 7 load only that part of the runs; -1, or a pair such as 5 and 2, loads all
        // of them.
        if (lastChar > -1 && currentChar >= lastChar)
            filter.loadRange(null, pending, lastChar, currentChar);
        else
            filter.load(null, pending);
    }
}
