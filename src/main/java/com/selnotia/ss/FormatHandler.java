package com.selnotia.ss;

import com.selnotia.format.FontRuns;
import com.selnotia.format.FontSpec;
import com.selnotia.registry.HandlerOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;

/**
 * The format state of a registry object: the font runs of its text as they were saved, and the
 * font that the runs are to take, where one was given. Its flag guards the runs.
 */
public class FormatHandler extends FlaggedObject {
    static final class RunsFlag extends FlagHolder.FlagBit {
        @Override
        public int computeIndex() {
            return 0;
        }
    }

    static final RunsFlag RUNS = new RunsFlag();

    private FontRuns savedRuns;
    private FontSpec font;
    private int firstRow = -1;
    private int lastRow = -1;

    public FormatHandler(HandlerOwner owner) {
        super(owner);
    }

    @Override
    public void validateFlag(BitMask flag) throws FormatException {
        if (!(flag instanceof RunsFlag))
            throw new FormatException("InvalidArgument");
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Whether runs were saved and still stand.
     */
    public boolean isActive() {
        return checkDirtyBit(RUNS);
    }

    /**
     * Whether the runs are to take a font.
     */
    public boolean needsFontUpdate() {
        return font != null;
    }

    /**
     * Gives spec the font that the runs are to take.
     */
    public void applyFont(FontSpec spec) {
        if (font != null)
            spec.copyFrom(font);
    }

    /**
     * Saves a copy of the runs, and the font they are to take, or null.
     */
    public void saveRuns(FontSpec font, FontRuns runs) {
        this.font = font;
        savedRuns = new FontRuns();
        if (runs != null)
            savedRuns.copyFrom(runs);
        firstRow = lastRow = -1;
        setFlagAndDirty(RUNS, true);
    }

    /**
     * Saves the runs as saveRuns does, for the rows first to last.
     */
    public void saveRunRange(FontSpec font, FontRuns runs, int first, int last) {
        saveRuns(font, runs);
        firstRow = first;
        lastRow = last;
    }

    /**
     * Keeps the flag set only while the saved runs still match runs.
     */
    public void restoreRuns(FontSpec font, FontRuns runs) {
        if (checkDirtyBit(RUNS))
            setFlagAndDirty(RUNS, runs != null && savedRuns != null && savedRuns.sameRuns(runs));
    }
}
