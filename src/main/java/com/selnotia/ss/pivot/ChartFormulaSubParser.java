/*
 * Resolves a formula text into the pivot fields and items it names, answering the base chart
 * parser's lookups from the pivot table's fields and items. findOrAddName resets the shared lists
 * and then repeatedly tries a leading reference through parseLeading. When that fails, it falls
 * back to gathering whitespace-separated tokens and matching them by name. Each match appends a
 * field to records and the matched item to filters, so the two lists stay parallel. A data-field
 * name is caught only in deferred mode, set through rejectWrite, and is kept in cachedRef;
 * evaluate passes all three to the pivot table to compute a value.
 */
package com.selnotia.ss.pivot;

/**
 * A chart formula parser that collects {@link FilterItem}s and {@link ArRecord}s.
 */
public class ChartFormulaSubParser extends ChartFormulaParser {
    private PivotTable2 context;
    private ChartFormulaSubParser parent;
    /**
     * Data field named in the input, set by isSpecialRange; cleared by clear and at the start of
     * each findOrAddName.
     */
    private PivotDataField cachedRef;
    /**
     * Set through rejectWrite; only while it is true does isSpecialRange look for data-field
     * names.
     */
    private boolean deferred;
    /**
     * Token text gathered by collectTokens; it must be empty when parsing ends for findOrAddName
     * to succeed.
     */
    private com.selnotia.util.TextBuffer buffer;
    /**
     * Parallel to filters: entry i of filters is an item of the field at entry i of records.
     */
    private PivotNodeBase.PivotNodeList records;
    private FilterItem.FilterItemList filters;

    ChartFormulaSubParser(PivotTable2 context) {
        super(context.getBook(), false);
        this.context = context;
        this.buffer = new com.selnotia.util.TextBuffer();
    }

    PivotTable2 getContext() {
        return context;
    }

    ChartFormulaSubParser getParent() {
        return parent;
    }

    void setParent(ChartFormulaSubParser v) {
        parent = v;
    }

    private boolean isDeferred() {
        return deferred;
    }

    /**
     * Parses the input into the fields and items it names.
     */
    boolean findOrAddName(com.selnotia.util.TextBuffer input) {
    	System.out.println("parseItems Warning!!!");
        // The lists are created on first use and reset on later calls, so the same instances are
        // reused across parses.
        if (records == null) records = new PivotNodeBase.PivotNodeList();
        if (filters == null) filters = new FilterItem.FilterItemList();
        records.reset();
        filters.reset();
        cachedRef = null;

        // The parse works on a buffer obtained from the calc settings; the finally block releases
        // it on every exit, including the early returns.
        com.selnotia.util.CharBuffer xtra = getCalcSettings().obtainFromBuffer(input);

        try {
            for (;;) {
                buffer.clear();
                clearPoints();

                boolean k = false;
                try {
                    // Any throwable from the leading parse leaves k false, so that input goes to
                    // the token path instead.
                    k = parseLeading(xtra);
                } catch (Throwable unimp) {}
                if (k) {
                    // A leading match that produced no points names nothing, so parsing moves on
                    // to the next piece of input.
                    if (getPointCount() == 0) {
                        continue;
                    }

                    SeriesRef p = getPoint(getSize());
                    // A named point cannot be mapped to a field and item, so the whole parse
                    // fails.
                    if (p.isNamed()) {
                        return false;
                    }
                    // The series index picks the field and the category index picks the item in
                    // its unsorted order.
                    ArRecord field = getContext().getField(p.getSeriesRef().getLegacyNewIndex());
                    records.add(field);
                    filters.add(field.getUnsortedItem(p.getCategoryRef().getLegacyNewIndex()));
                } else {
                    buffer.clear();
                    // The loop stops when no token is left or the text names a data field, which
                    // isSpecialRange caches; once cachedRef is set, that check is no longer made.
                    while (collectTokens(xtra) && buffer.length() > 0 && (cachedRef != null || !isSpecialRange(buffer))) {
                        // More than one match is ambiguous and fails the parse; no match loops to
                        // append the next token, so a name with spaces such as "North East" can
                        // match once both words are in the buffer.
                        int count = countMatches(buffer);
                        if (count != 1) {
                            if (count > 1) {
                                return false;
                            } else {
                                continue;
                            }
                        }
                        SeriesRef p = getPoint(0);
                        ArRecord field = getContext().getField(p.getSeriesRef().getLegacyNewIndex());
                        records.add(field);
                        filters.add(field.getUnsortedItem(p.getCategoryRef().getLegacyNewIndex()));
                        break;
                    }
                    // The token path always ends the outer loop, after at most one match.
                    break;
                }
            }
            // Success needs no unmatched token text left and the input consumed up to its
            // terminating zero.
            return buffer.length() == 0 && xtra.peekAt(0) == 0;
        } finally {
            getCalcSettings().releaseBuffer(xtra);
        }
    }

    private boolean parseLeading(com.selnotia.util.CharBuffer xtra) throws com.selnotia.util.NoValueException {
        // The start position is saved so a failed parse can rewind the input.
        int n = xtra.position;
        xtra.skipWhitespace();
        short k = xtra.peekChar();
        // A '#' reference is parsed only in absolute mode; otherwise false sends the input to the
        // token path.
        if (k == '#') {
            if (isAbsolute()) {
                if (!parseRangeToken(xtra)) {
                    xtra.position = n;
                    throw new com.selnotia.util.NoValueException("BadFormula");
                }
                return true;
            } else {
                return false;
            }
        }

        if (!applyTo(xtra)) {
            xtra.position = n;
            return false;
        }
        return true;
    }

    private boolean collectTokens(com.selnotia.util.CharBuffer xtra) {
        com.selnotia.util.TextBuffer buf = buffer;
        boolean r = false;

        // Appends any whitespace, which is skipped when the buffer is still empty, then one run of
        // non-whitespace; returns whether anything was appended. For example, buffer "Sales" and
        // input " East Q1" give "Sales East". A quote or opening bracket returns false at once,
        // ending the token loop.
        if (buf.length() == 0) xtra.skipWhitespace();
        while (xtra.isWhitespaceAt(0)) {
            buf.append(xtra.next());
            r = true;
        }
        for (;;) {
            if (xtra.isWhitespaceAt(0)) break;
            short k = xtra.peekChar();
            if (k == 0) break;
            if (k == '\'' || k == '[') return false;
            buf.append(xtra.next());
            r = true;
        }
        return r;
    }

    com.selnotia.util.CellValue evaluate() {
        // Uses the data field, records and filters left by the last findOrAddName.
        return getContext().computeValue(cachedRef, records, filters);
    }

    @Override
	public void clear() {
        super.clear();
        cachedRef = null;
        deferred = false;
    }

    @Override
    void rejectWrite(boolean deferred) {
        this.deferred = deferred;
    }

    @Override
    int getSeriesCount() {
        return context.getFieldCount();
    }

    @Override
    com.selnotia.util.TextBuffer getSeriesRange(int n) {
        return context.getField(n).getRange();
    }

    @Override
    com.selnotia.util.TextBuffer getRangeAt(com.selnotia.util.TextBuffer rng, int k) {
        // rng names a field; k indexes that field's items in unsorted order.
        return context.getField(context.indexOfField(rng)).getUnsortedItem(k).getRange();
    }

    @Override
    boolean hasRange(com.selnotia.util.TextBuffer rng) {
        // A range is known if the base parser knows it or if it names a pivot field.
        return super.hasRange(rng) || context.indexOfField(rng) != -1;
    }

    @Override
    boolean containsRange(com.selnotia.util.TextBuffer rng, com.selnotia.util.TextBuffer name) {
        return context.getField(context.indexOfField(rng)).indexOfName(name) != -1;
    }

    @Override
    boolean isSupported() {
        return false;
    }

    @Override
    FieldValue lookupSeries(com.selnotia.util.TextBuffer s) {
        return context.getField(context.indexOfField(s)).getPivotCache();
    }

    @Override
    CellValue findCategory(com.selnotia.util.TextBuffer series, com.selnotia.util.TextBuffer category) {
        CellValue v = super.findCategory(series, category);
        // When the base parser finds no category, the item of that name in the named field
        // supplies the value.
        if (v == null) {
            ArRecord h = context.getField(context.indexOfField(series));
            int n = h.indexOfName(category);
            v = n >= 0 ? h.getItem(n).getColumn() : null;
        }
        return v;
    }

    @Override
    void prepareFormula(com.selnotia.util.TextBuffer s) throws com.selnotia.util.FormulaException {
        // When a parent series is set, the named field must share its pivot cache, or the formula
        // is rejected.
        if (getParentSeries() != null) {
            int n = context.indexOfField(s);
            if (getParentSeries() != getContext().getField(n).getPivotCache()) {
                throw new com.selnotia.util.FormulaException("BadFormula");
            }
        }
    }

    @Override
    FieldSource getCurrentSeries() {
        // With no points parsed, the cached data field stands in as the current series.
        if (getPointCount() == 0) {
            return cachedRef;
        }
        return super.getCurrentSeries();
    }

    @Override
    boolean isSpecialRange(com.selnotia.util.TextBuffer rng) {
        if (isDeferred()) {
            int k = getContext().getDataFields().findItem(rng);
            if (k != -1) {
                cachedRef = getContext().getDataFields().getItemAt(k);
                return true;
            }
        }
        return false;
    }
}
