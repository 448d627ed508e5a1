package com.selnotia.spreadsheet;

import com.selnotia.drawing.Evaluator;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueBase;
import com.selnotia.util.XlsException;

/**
 * The font state of a shape's text: the font runs as they were read, and the font the runs are to
 * take, where one was given. Its flag guards the runs.
 */
public class Filter extends FlagBase {
    static final Alignable.IdGenerator RUNS = new Alignable.IdGenerator();

    private FormatRuns loadedRuns;
    private FontFormat font;

    public Filter(Evaluator evaluator) {
        super(evaluator);
    }

    @Override
    public Mutable newInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const code, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void validateKind(ValueBase.ValueKind kind) throws XlsException {
        if (kind != RUNS) {
            throw new XlsException("InvalidArgument");
        }
    }

    /**
     * Whether runs were read and still stand.
     */
    public boolean isEnabled() {
        return isValidBit(RUNS);
    }

    /**
     * Whether the runs are to take a font.
     */
    public boolean hasChanges() {
        return font != null;
    }

    /**
     * Gives target the font that the runs are to take.
     */
    public void applyTo(FontFormat target) {
        if (font != null)
            target.copyFrom(font);
    }

    /**
     * Keeps a copy of the runs, and the font they are to take, or null.
     */
    public void load(FontFormat font, FormatRuns runs) {
        this.font = font;
        loadedRuns = new FormatRuns();
        if (runs != null)
            loadedRuns.copy(runs, null);
        setFlagBoth(RUNS, true);
    }

    /**
     * Keeps the runs as load does; the runs given are those of the characters first to last.
     */
    public void loadRange(FontFormat font, FormatRuns runs, int first, int last) {
        load(font, runs);
    }

    /**
     * Keeps the flag set only while the runs kept still match runs.
     */
    public void store(FontFormat font, FormatRuns runs) {
        if (isValidBit(RUNS))
            setFlagBoth(RUNS, runs != null && loadedRuns != null && sameRuns(loadedRuns, runs));
    }

    private static boolean sameRuns(FormatRuns a, FormatRuns b) {
        if (a.getCount() != b.getCount())
            return false;
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getFontIndex(i) != b.getFontIndex(i))
                return false;
        }
        return true;
    }
}
