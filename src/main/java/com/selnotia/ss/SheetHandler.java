/*
 * Coordinates the state of one sheet. applyState formats each font run, registers it with the book
 * and stores the returned index, then pushes events, record state, display mode and drawings to
 * the sheet. saveState and updateRange capture the same pieces, and restoreState re-checks them.
 * Record steps run only when the reference has a record, while mode, drawing and base handler
 * states always run, with the base handler last.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.format.FontRuns;
import com.selnotia.format.FontSpec;
import com.selnotia.registry.HandlerBase;
import com.selnotia.registry.HandlerParent;
import com.selnotia.registry.SheetRecord;
import com.selnotia.registry.SheetRef;
import com.selnotia.util.BadRefException;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

// The SheetHandler keeps the mode, drawing, format and event states of a
// sheet and applies, saves and restores them together.
public class SheetHandler extends HandlerBase {

    ModeState modeState = new ModeState(this);
    DrawingHandler drawingState = new DrawingHandler(this, true);
    FormatHandler formatState = new FormatHandler(this);
    EventHandler eventState;

    SheetImpl book;

    protected SheetHandler(SheetImpl book, HandlerParent cOutter) {
        super(cOutter);
        this.eventState = new EventHandler(this);
        this.book = book;
    }

    @Override
    protected Mutable doNewInstance(CopyInfo copyinfo) {
        // Copying is not supported, so both copy hooks throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void doCopy(Const source, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    // Retrieve the view mode state for the sheet
    public ModeSource getModeState() {
        return modeState;
    }

    @Override
    public void applyState(SheetRef sr) {
        if (sr.hasRecord()) {
            SheetRecord si = sr.record;
            // Runs only when the format state is active and reports that fonts need updating.
            if (formatState.isActive() && formatState.needsFontUpdate()) {
                // register every font run with the book and store the new index
                FontRuns runs = si.data.getFontRuns();
                int size = runs.runCount();
                for (int i = 0; i < size; i++) {
                    FontSpec spec = new FontSpec(getContext());
                    spec.copyFrom(runs.fontAt(i));
                    formatState.applyFont(spec);
                    // Replaces run i's font with the index the book returns for the formatted
                    // spec, and duplicates are merged only after every run is updated.
                    runs.setFontAt(i, book.sheetList.registerFont(spec));
                }
                runs.mergeDuplicates();
            }
            eventState.applyState(si.data.getEvents());
            si.applyState(sr);
        }

        // Mode and drawing states apply whether or not a record exists.
        modeState.applyState(sr);
        drawingState.applyState(sr);
        super.applyState(sr);
    }

    @Override
    public void saveState(SheetRef sr) throws BadRefException {
        // Passing -1 for both rows makes applyRange save every run.
        updateRange(sr, -1, -1);
    }

    @Override
    public void restoreState(SheetRef sr) throws BadRefException {
        if (sr.hasRecord()) {
            SheetRecord si = sr.record;
            formatState.restoreRuns(null, si.data.getFontRuns());
            si.saveState(sr);
            eventState.restoreState(si.data.getEvents());
        }
        modeState.restoreState(sr);
        drawingState.restoreState(sr);
        super.restoreState(sr);
    }

    public void updateRange(SheetRef sr, int oldrow, int newrow)
            throws BadRefException {
        if (sr.hasRecord()) {
            SheetRecord si = sr.record;
            applyRange(si.data.getFontRuns(), oldrow, newrow);
            si.saveState(sr);
            eventState.saveState(si.data.getEvents());
        }
        modeState.saveState(sr);
        drawingState.saveState(sr);

        super.saveState(sr);
    }

    private void applyRange(FontRuns runs, int oldrow, int newrow) {
        // For example, oldrow 3 and newrow 7 save only that run range, while a negative oldrow or
        // a newrow below oldrow saves all runs.
        if (oldrow > -1 && newrow >= oldrow)
            formatState.saveRunRange(null, runs, oldrow, newrow);
        else
            formatState.saveRuns(null, runs);
    }
}
