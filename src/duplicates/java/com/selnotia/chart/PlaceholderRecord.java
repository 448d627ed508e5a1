/*
 * A root record with kind 0, index 0 and no parent, and creating a copy of it throws. writeAll
 * runs writeStart and then writeEnd, and a complete update refreshes the context's charts and
 * sheets and resets its options.
 */
package com.selnotia.chart;

import com.selnotia.format.FontSpec;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Pooled;

public class PlaceholderRecord extends AbstractRecord {
    PlaceholderRecord(Workbook workbook) {
        super(workbook);
    }

    @Override
    public Mutable createCopy(Pooled q) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyState(Const original, Pooled q) {
        super.copyState(original, q);
    }

    @Override
    public FontSpec getFont() {
        // The font is looked up by the owner's font index and initialised before it is cached and
        // returned.
        FontSpec font = findFont(owner().getFontIndex());
        font.init();
        return cacheFont(font);
    }

    @Override
    short getKind() {
        return 0;
    }

    @Override
    void writeContent(Update update) {
        writeHeader(update);
        writeBody(update);
    }

    @Override
    AbstractRecord getParent() {
        return null;
    }

    @Override
    void markClean() {
        // Clears the dirty flag on the shared context, not on the record itself.
        context.setDirty(false);
    }

    @Override
    void writeEnd(Update update) {
        super.writeEnd(update);
        // The refresh runs after the base writeEnd, and only once the update reports complete.
        if (update.isComplete()) {
            context.charts.refresh();
            context.sheets.refresh();
            context.options.reset();
        }
    }

    @Override
    void writeAll(Update update) {
        writeStart(update);
        writeEnd(update);
    }

    @Override
    int getIndex() {
        return 0;
    }
}
