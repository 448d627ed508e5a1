package com.selnotia.spreadsheet;
import com.selnotia.Sheet;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

public class SheetImpl extends com.selnotia.util.CopyableBase implements Sheet {
    private SheetObject clearOp;
    private AbstractSheetObject colStore;
    public CellRange2 selection;
    public com.selnotia.util.TextRunBuilder textBuffer;
    CellData[] cellFormats;
    CellData[] cachedColumns;
    CellData[] rowStyles;
    private CellRecord lastReplaced;
    int colCount;
    public final Workbook workbook;
    Value lastFormula;
    int firstRowIndex;
    int activeRow;
    public boolean autoRecalc;
    boolean dirty2;
    public RowIndex rowInfo;
    public RowIndex colInfo;
    public CellRow.CellRowList rowTable;
    private final CellRecord.Factory cellFactory;
    public final MergeList.Registry changeNotifier;
    SheetPrintInfo calcState;
    private final com.selnotia.util.CachedConst cacheRef;
    private final AnnotationHolder cellIndex2;
    public final RangeBuilder cellIndex;
    public final RangeBuilder colSpanIndex;

    public class SheetCopier extends com.selnotia.util.MutableBase {
        public final SheetImpl getSheet() {
            return SheetImpl.this;
        }

        @Override
        public Mutable duplicate(com.selnotia.util.CopyInfo info) {
            return ((SheetImpl) getSheet().newInstance(info)).new SheetCopier(this, info);
        }

        @Override
        public void copyState(Const source, com.selnotia.util.CopyInfo info) {
            CopyContext context = (CopyContext) info;
            SheetCopier other = (SheetCopier) source;
            CopyContext copyContext = new CopyContext(getSheet(), other.getSheet());
            // The mark on the incoming context is carried over to the new context built for this
            // pair of sheets.
            if (context.isMarked()) {
                copyContext.mark();
            }
            getSheet().copy(((SheetCopier) source).getSheet(), copyContext);
        }

        @Override
        public int compare(Const other) {
            // Equality here is identity: 0 only for the same object, otherwise 1.
            return other != this ? 1 : 0;
        }

        protected SheetCopier(SheetCopier original, com.selnotia.util.CopyInfo info) {
            super(original, info);
        }
    }

    public static class CellSetter {

        protected boolean applyEdit(Selection target, Selection.Target edit) throws com.selnotia.util.XlsException {
            // onLeave fires when the edit rectangle is not wholly inside target; the result is
            // always true.
            if (!target.contains(edit.getRow(), edit.getCol(), edit.getWidth(), edit.getHeight())) {
                target.onLeave(edit);
            }
            return true;
        }
    }

    private class ChangeNotifier extends Selection.SelectionGroup {
        @Override
        protected void refreshAll() {
            // The size is read before refreshing, so invalidation follows only if the group held
            // items beforehand.
            int hadItems = size() > 0 ? 1 : 0;
            super.refreshAll();
            if (hadItems != 0) {
                SheetImpl.this.changeNotifier.invalidate();
            }
        }
    }
    private StyleSheet hyperlinks;
    public String name2;

    public Value parseFormula(String formula, int row, int col, int flags, Value value,
                              com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        return parseFormulaSafe(new com.selnotia.util.TextBuffer(formula), row, col, flags, value, options);
    }

    public Value parseFormulaSafe(com.selnotia.util.TextBuffer text, int row, int col, int flags, Value value,
                                  com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        try {
            return compileFormula(text, row, col, flags, value, options);
        }
        catch (RuntimeException ex) {
            throw new com.selnotia.util.XlsException(ex);
        }
    }

    // The flag bits choose between formula parsing, array entry and plain value entry.
    public Value compileFormula(com.selnotia.util.TextBuffer text, int row, int col, int flags, Value value,
                                com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        com.selnotia.util.CharBuffer chars = getFormatContext().acquire(text);
        // A passed-in Value is cleared and reused so repeated calls can share one instance through
        // lastFormula.
        if (value == null) {
            value = new Value();
        }
        else {
            value.clear();
        }
        Workbook book = workbook;
        int lowBits = (flags & 0x1F) != 0 ? 1 : 0;
        int highBit = (flags & 0x80000000) != 0 ? 1 : 0;
        int flag8 = (flags & 8) != 0 ? 1 : 0;
        int flag10 = (flags & 0x10) != 0 ? 1 : 0;
        int flag28 = (flags & 268435456) != 0 ? 1 : 0;
        // Mask 0x50000000 must equal 0x40000000, meaning bit 30 is set and bit 28 is clear.
        int formulaOnly = (flags & 1342177280) == 1073741824 ? 1 : 0;
        int flag20 = (flags & 536870912) != 0 ? 1 : 0;
        // When bit 31 is set, only text starting with '=' (code 61) is parsed as a formula; when
        // bit 31 is clear, any text is parsed.
        if (formulaOnly != 0 && flag28 == 0 && (chars.startsWith((short) 61) || highBit == 0)) {
            value.setFormula(workbook.calcEngine().parse(chars, book, this, row, col, flags, value.parseState, options));
        }
        else {
            // If bit 0x10 and one of the low five bits are set, the text is first tried wrapped in
            // braces as an array constant. A parse failure is swallowed and the unwrapped text is
            // restored.
            if (lowBits != 0 && flag10 != 0) {
                try {
                    com.selnotia.util.TextBuffer braced = new com.selnotia.util.TextBuffer();
                    braced.appendChar('{');
                    braced.append(text);
                    braced.appendChar('}');
                    chars.setText(braced);
                    value.setFormula(workbook.calcEngine().parse(chars, book, this, row, col, flags, value.parseState, options));
                }
                catch (RuntimeException ex) {
                    value.setFormula((DrawObject) null);
                }
                if (value.formula == null) {
                    chars.setText(text);
                }
            }
            if (value.formula == null) {
                // When a low bit is set and bit 8 is clear, text that does not parse is an error
                // rather than being stored as text.
                if (lowBits != 0 && flag8 == 0) {
                    throw new com.selnotia.util.XlsException("BadFormula");
                }
                // A leading apostrophe (code 39) keeps the entry as literal text.
                value.quoted = chars.startsWith((short) 39);
                // 0x7FFF = 32767 characters is the longest text accepted.
                if (chars.length() > 0x7FFF) {
                    throw new com.selnotia.util.XlsException("StringTooLong");
                }
                // Text is stored as-is when it is quoted, when bit 0x10000000 forces text, or when
                // it is not a valid number, date or other literal; parseState[0] = -1 then marks
                // it as text.
                if (value.quoted || flag28 != 0 || !value.literal.tryParse(book.context, chars, value.parseState)) {
                    value.literal.setText(chars);
                    value.runs = com.selnotia.style.RichString.extractRuns(text);
                    chars.normalize();
                    value.multiline = chars.indexOf((short) 10) >= 0;
                    value.parseState[0] = -1;
                }
            }
            // Bit 0x20000000 wraps a non-empty literal in a constant formula.
            if (flag20 != 0 && value.formula == null && !value.literal.isEmpty()) {
                value.setFormula(workbook.calcEngine().fromLiteral(value.literal));
            }
        }
        book.context.release(chars);
        return value;
    }

    boolean hasValidationRules() {
        return colSpanIndex.size() != 0;
    }

    boolean applyValidationRules(int row, int col, Value value, boolean force) throws com.selnotia.util.XlsException {
        // The cursor is released on both exits; the loop stops at the first rule whose
        // setCellBorder reports true.
        com.selnotia.style.RangeIndex.Cursor cursor = colSpanIndex.query(null, row, col, row, col);
        do {
            if (!cursor.hasNext()) {
                cursor.release();
                return false;
            }
        } while (!((SheetEditor) cursor.next()).setCellBorder(row, col, value, force));
        boolean result = true;
        cursor.release();
        return result;
    }

    public int setCellFormula(com.selnotia.util.FormatOptions options, int row, int col,
                              com.selnotia.util.TextBuffer text) throws com.selnotia.util.XlsException {
        checkLocked(row, col, row, col, (short) 8);
        int result = 0;
        Workbook book = workbook;
        int is8 = getCellFormatIndex(row, col) == 8 ? 1 : 0;
        // Flags 0xc0003000 set bits 31 and 30, which allows formula parsing only for text starting
        // with '='. When the effective format type is 8, bit 0x10000000 is added so the entry is
        // stored as text.
        Value value = lastFormula = compileFormula(text, row, col, 0xc0003000 | (is8 != 0 ? 268435456 : 0), lastFormula, options);
        // A validation handler that accepts the value takes over the store, so nothing else is
        // written and 0 is returned.
        if (applyValidationRules(row, col, value, false)) {
            return 0;
        }
        if (result == 0) {
            CellHyperlink validation = getTmpFormat(getCell(row, col), row, col, 0).fontRef;
            if (value.isFormula()) {
                // A formula cannot be entered into a cell whose rule has an anchor; a non-empty
                // url only selects which exception is thrown.
                if (validation.anchor != null) {
                    if (validation.url != null && validation.url.length() != 0) {
                        throw new com.selnotia.util.XlsException("BadValidationRule");
                    }
                    throw new com.selnotia.util.XlsException("NoFormulaWithRule");
                }
                else {
                    int code = result | countRange(row, col, value.getValueType(), value.getNumberFormatIndex());
                    rowTable.getRow(row).cells[col].setRichText((com.selnotia.style.FormatRuns) null);
                    return code;
                }
            }
            else {
                int retryAllowed = 1;
                CellRecord cell;
                // Repeats the entry while the validation response asks for another attempt.
                retry:
                while (true) {
                    int bits = result | 0x40;
                    cell = getCellWithDefaults(row, col, true, true, true);
                    // The value held in lastReplaced after getCellWithDefaults is kept so a
                    // rejected entry can be swapped back out, and the field is cleared so a later
                    // call cannot reuse it.
                    CellRecord previous = lastReplaced;
                    lastReplaced = null;
                    com.selnotia.util.NumberFormatCode oldFormat = cell.style.styleRef;
                    value.storeInto(cell);
                    // Multiline text gets a cloned style with visible set, so the shared style
                    // object is left unchanged.
                    if (value.isMultiline()) {
                        CellData wrapped = (CellData) cell.style.clone(workbook.getStyleSet());
                        wrapped.visible = true;
                        cell.style = book.copyStyle(wrapped);
                        bits |= 0x20;
                    }
                    else {
                        short styleIndex = value.getNumberFormatIndex();
                        if (styleIndex >= 0) {
                            com.selnotia.util.NumberFormatCode newFormat = book.getFill(styleIndex);
                            // The new number format is applied only when its type differs from the
                            // old one and the old type is not 1; in that case bit 0x20 is added to
                            // the result.
                            if (newFormat != oldFormat && newFormat.getType() != oldFormat.getType() && oldFormat.getType() != 1) {
                                applyRangeEffect(new CellRange2(row, col, row, col), newFormat);
                                bits |= 0x20;
                            }
                        }
                    }
                    result = bits | cell.setAlignFlag(value.getAlignment());
                    if (retryAllowed == 0 || validation.anchor == null) {
                        break;
                    }
                    com.selnotia.util.TextBuffer message = new com.selnotia.util.TextBuffer(validation.url);
                    ChartRange chartRange = workbook.calcEngine().evaluate(validation.anchor, this, row, col, true);
                    boolean stop = false;
                    if (chartRange.hasText()) {
                        chartRange.setText(message);
                    }
                    else {
                        stop = chartRange.toBoolean();
                    }
                    if (stop) {
                        break;
                    }
                    // A rejected entry is undone by putting the captured previous cell back before
                    // the prompt is shown.
                    CellRow cellRow = getCellStyle(row);
                    cellRow.removeCell(col);
                    cellRow.setCell(col, previous);
                    com.selnotia.style.RichString richText = new com.selnotia.style.RichString(text, com.selnotia.style.RichString.extractRuns(text));
                    short status = book.renderCell(this, row, col, (short) 1, text, message);
                    // When the prompt changed the text, it is recompiled with bit 0x80000000 and
                    // no 0x40000000 bit; 0x80000000 & 0x50000000 is 0, not 0x40000000, so the
                    // retried entry is never parsed as a formula.
                    if (!richText.equalsText(text)) {
                        text = richText;
                        value = lastFormula = compileFormula(richText, row, col, 0x80000000 | (is8 != 0 ? 268435456 : 0), lastFormula, options);
                    }
                    switch (status) {
                        case 0:
                            break;
                        case 1:
                            // Status 1 makes sure the message is never empty, using the rule's own
                            // text as a fallback.
                            if (message.length() == 0) {
                                message.append("ValidationRuleFailed" + validation.toText(book, row, col, book.getSettings().getFormatOptions()));
                            }
                            break;
                        case 2:
                            retryAllowed = 0;
                            continue;
                        case 3:
                            continue;
                        default:
                            break retry;
                    }
                    if (validation.url != null && validation.url.length() != 0) {
                        throw new com.selnotia.util.XlsException("BadValidationRule");
                    }
                    throw new com.selnotia.util.XlsException("Validation");
                }
                // In headless mode the number format is applied to the cell directly and bit 0x20
                // is set.
                if (book.isHeadless()) {
                    cell.style.styleRef.apply(book.context, cell);
                    result |= 0x20;
                }
            }
        }
        return result;
    }

    public void setFormulaRange(int r1, int c1, int r2, int c2, com.selnotia.util.TextBuffer text) throws com.selnotia.util.XlsException {
        com.selnotia.util.CharBuffer chars = getFormatContext().acquire(text);
        // Text that does not start with '=' leaves the range unchanged.
        if (chars.startsWith((short) 61)) {
            fillFormula(r1, c1, r2, c2, chars, workbook.getSettings().getFormatOptions());
        }
        getFormatContext().release(chars);
    }

    public void copyFrom(CellRange2 range) {
        computeUsedRange(range, false);
    }

    /**
     * The range starts inverted (first beyond last), so the first included area replaces it. If
     * nothing is found, first col stays greater than last col and all four bounds become -1.
     */
    private void computeUsedRange(CellRange2 range, boolean useEnd) {
        range.set(1048576, 16384, -1, -1);
        com.selnotia.style.RangeIndex.Cursor cursor = cellIndex.cursor();
        while (cursor.hasNext()) {
            Selection area = (Selection) cursor.next();
            if (area.getAttributes().hasContent()) {
                range.include(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
            }
        }
        cursor.release();
        int lastRow = getLastRowIndex();
        if (lastRow >= 0) {
            for (int row = getFirstRowIndex(); row <= lastRow; row++) {
                CellRow cellRow = rowTable.getRow(row);
                if (cellRow != null) {
                    int maxCol;
                    int minCol;
                    // useEnd measures each row by its extent columns instead of its occupied
                    // cells; rows reporting -1 are skipped.
                    if (!useEnd) {
                        maxCol = cellRow.getLastCol();
                        if (maxCol == -1) {
                            continue;
                        }
                        minCol = cellRow.getFirstCol();
                    }
                    else {
                        maxCol = cellRow.getLastExtentCol();
                        if (maxCol == -1) {
                            continue;
                        }
                        minCol = cellRow.getFirstExtentCol();
                    }
                    if (minCol < range.getFirstCol()) {
                        range.setFirstCol(minCol);
                    }
                    if (maxCol > range.getLastCol()) {
                        range.setLastCol(maxCol);
                    }
                    if (row < range.getFirstRow()) {
                        range.setFirstRow(row);
                    }
                    if (row > range.getLastRow()) {
                        range.setLastRow(row);
                    }
                }
            }
        }
        if (range.getFirstCol() > range.getLastCol()) {
            range.set(-1, -1, -1, -1);
        }
    }

    @Override
    public CellRecord getCell(int row, int col) {
        CellRow cellRow;
        // Rows or columns past the stored size, and absent rows, yield null.
        if (row < rowTable.size() && (cellRow = rowTable.getRow(row)) != null && col < cellRow.size()) {
            return cellRow.cells[col];
        }
        return null;
    }

    public void getCellEditText(int row, int col, boolean withArrayBraces, com.selnotia.util.TextBuffer text) {
        // Automatic recalculation is switched off while the text is read and restored at the end.
        boolean savedAutoRecalc = autoRecalc;
        autoRecalc = false;
        CellRecord cell = getCell(row, col);
        text.clear();
        if (cell != null) {
            CellData style = cell.style;
            // When flagLo is set on a protected sheet, the result is empty.
            if (!style.flagLo || !isProtected()) {
                if (cell.isHidden()) {
                    text.appendChar('=');
                    text.append(toCellObject(cell, row, col, workbook.getSettings().getFormatOptions()));
                    // The braces wrap the whole text including '=', giving "{=...}".
                    if (withArrayBraces && cell.isArrayFormula()) {
                        text.insertChar('{', 0);
                        text.appendChar('}');
                    }
                }
                else if (cell.isString()) {
                    if (style.isFlagO()) {
                        text.appendChar('\'');
                    }
                    text.append(cell.stringValue);
                }
                else {
                    if (cell.isNumber()) {
                        com.selnotia.util.NumberFormatCode format = style.styleRef;
                        if (format.isDateTime()) {
                            com.selnotia.util.TextRunBuilder buffer = new com.selnotia.util.TextRunBuilder();
                            buffer.markDirty();
                            // A date part uses format 14 and a time part is added for elapsed
                            // formats or fractional values; the two are joined by a space.
                            if (com.selnotia.util.DateTimeValue.isValidDate(cell.numberValue)) {
                                workbook.getFill(14).format(getFormatContext(), cell, buffer);
                                text.append(buffer);
                            }
                            if (format.isElapsed() || com.selnotia.util.DateTimeValue.hasTimeFraction(cell.numberValue)) {
                                workbook.getFill(workbook.getSettings().getNumberFormats().getTimeIndex(true)).format(getFormatContext(), cell, buffer);
                                if (text.length() != 0) {
                                    text.appendChar(' ');
                                }
                                text.append(buffer);
                            }
                        }
                        else if (format.getType() == 5) {
                            getFormatContext().formatNumber(cell.numberValue * 100.0, text, getFormatContext().getSettings().numberStyle);
                            text.appendChar('%');
                        }
                    }
                    if (text.length() == 0) {
                        cell.appendText(text, getFormatContext());
                    }
                }
            }
        }
        autoRecalc = savedAutoRecalc;
    }

    public com.selnotia.ss.filter.RowGroup getFormatInfo() {
        return (com.selnotia.ss.filter.RowGroup) cacheRef.getCache();
    }

    public boolean hasPendingChanges() {
        return cacheRef.hasCache();
    }

    public void getCellDisplayText(int row, int col, boolean recalc, com.selnotia.util.TextRunBuilder buffer) {
        buffer.clear();
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            cell.appendRuns(buffer, getFormatContext());
        }
    }

    public String getFormulaText(int row, int col, com.selnotia.util.FormatOptions options) {
        CellRecord cell = getCell(row, col);
        if (cell != null && cell.isHidden()) {
            return toCellObject(cell, row, col, options).toString();
        }
        return "";
    }

    @Override
    public int getHeaderHeight() {
        return rowInfo.getHeaderSize();
    }

    @Override
    public int getHeaderWidth() {
        return colInfo.getHeaderSize();
    }

    public void clearCalcCache() {
        workbook.columnCache();
    }

    public boolean isCellEmpty(int row, int col, boolean recalc) {
        CellRecord cell = getCell(row, col);
        boolean result = false;
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            result = cell.isBlank(getFormatContext());
        }
        return result;
    }

    @Override
    public final int getRowCount() {
        return rowTable.size();
    }

    public double getCellNumber(int row, int col, boolean recalc) {
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            return cell.getNumber(getFormatContext());
        }
        return 0.0d;
    }

    public void writeRecord(int id, DrawObject formula) throws com.selnotia.util.XlsException {
        workbook.setSheetValue(this, formula, DefinedName.builtInName(id), false, id == 13);
    }

    public void writeRecordString(int id, String value) throws com.selnotia.util.XlsException {
        writeRecord(id, workbook.calcEngine().parseText(value, workbook, this, 0, 0, 1085440, null, getFormatContext().getOptions(536870912)));
    }

    private void loadRecord(RangeSet ranges, int id) {
        DefinedName definedName = workbook.findRef(DefinedName.builtInName(id), this);
        if (definedName != null) {
            definedName.getRanges(this, ranges);
        }
        else {
            ranges.clear();
        }
    }

    public void loadPageSetup(RangeSet ranges) {
        loadRecord(ranges, 13);
    }

    @Override
    public SheetPrintInfo getPrintInfo() {
        return calcState;
    }

    public void writeDimensions(RangeSet ranges, boolean singleLoad) {
        if (!singleLoad) {
            loadSheetView(ranges);
        }
        loadSheetView(ranges);
        if (ranges.size() == 0) {
            // With no stored ranges, the used range is extended by drawing anchors and then pinned
            // to start at 0,0. For example, used (1,1)-(4,3) with a drawing ending at (8,2) gives
            // (0,0)-(8,3).
            CellRange2 usedRange = new CellRange2();
            copyFrom(usedRange);
            CellRange2 drawRange = new CellRange2();
            if (hasDrawing()) {
                com.selnotia.drawing.ShapeList drawings = getDrawingContainer();
                for (int i = 0; i < drawings.size(); i++) {
                    ControlAnchor anchor = (ControlAnchor) drawings.get(i).getAnchor();
                    if (anchor.getLastRow() > drawRange.getLastRow()) {
                        drawRange.setLastRow(anchor.getLastRow());
                    }
                    if (anchor.getLastCol() > drawRange.getLastCol()) {
                        drawRange.setLastCol(anchor.getLastCol());
                    }
                }
            }
            if (!drawRange.isUndefined()) {
                if (usedRange.isUndefined()) {
                    usedRange.assign(drawRange);
                }
                else {
                    if (drawRange.getLastRow() > usedRange.getLastRow()) {
                        usedRange.setLastRow(drawRange.getLastRow());
                    }
                    if (drawRange.getLastCol() > usedRange.getLastCol()) {
                        usedRange.setLastCol(drawRange.getLastCol());
                    }
                }
            }
            if (!usedRange.isUndefined()) {
                usedRange.setFirstCol(0);
                usedRange.setFirstRow(0);
                ranges.addRangeCopy(usedRange);
            }
        }
    }

    public void loadSheetView(RangeSet ranges) {
        DefinedName definedName = workbook.findRef(DefinedName.builtInName(6), this);
        if (definedName != null) {
            definedName.getRanges(this, ranges);
        }
        else {
            ranges.clear();
        }
    }

    public void applyRangeSet(RangeSet ranges) {
        DefinedName definedName = workbook.findRef(DefinedName.builtInName(7), this);
        if (definedName != null) {
            definedName.getRanges(this, ranges);
        }
        else {
            ranges.clear();
        }
    }

    public final CellRow getCellStyle(int row) {
        return row >= rowTable.size() ? null : rowTable.getRow(row);
    }

    public final int getFirstRowIndex() {
        return rowTable.firstIndex();
    }

    public final int getLastRowIndex() {
        return rowTable.size() - 1;
    }

    public AnnotationList getAnnotationList() {
        return cellIndex2.getList();
    }

    public void getCellPlainText(int row, int col, boolean recalc, com.selnotia.util.TextBuffer text) {
        text.clear();
        CellRecord cell = getCell(row, col);
        if (cell != null) {
            if (recalc && cell.isHidden()) {
                workbook.recalcNow(true);
            }
            cell.appendText(text, getFormatContext());
        }
    }

    // Combines the column and row formats, caching the merged result per slot.
    @Override
    public CellData getTmpFormat(int row, int col, int slot) {
        CellData rowStyle = rowInfo.get(row).getFormat();
        CellData colStyle = colInfo.get(col).getFormat();
        CellData result;
        if (colStyle != workbook.getStyleDefault()) {
            result = colStyle;
            if (rowStyle != workbook.getStyleDefault() && rowStyle != colStyle) {
                CellData cached = cellFormats[slot];
                if (rowStyles[slot] == result && cachedColumns[slot] == rowStyle) {
                    result = cached;
                }
                else {
                    rowStyles[slot] = result;
                    cached.copy(result, workbook.getStyleSet());
                    cachedColumns[slot] = rowStyle;
                    cached.mergeFrom(rowStyle);
                    // The merged copy clears flagA and flagB that came from the column format.
                    cached.flagB = false;
                    cached.flagA = false;
                    result = cached;
                }
            }
        }
        else {
            result = rowStyle;
        }
        return result;
    }

    CellData applyDrawingFormats(CellRecord cell, int row, int col, CellData base) {
        CellData result = base;
        int remaining = countRows();
        if (row == 18 && col == 8) {
            row++;
            row--;
        }
        // Groups are scanned from the last index down. The first rule that matches a range
        // containing the cell styles a clone of base, so base itself is never modified.
        outer: while (remaining-- > 0) {
            MergeList merge = changeNotifier.get(remaining);
            if (!merge.mayContain(row, col)) {
                continue;
            }
            int rangeCount = merge.getRangeCount();
            do {
                if (rangeCount-- <= 0) {
                    continue outer;
                }
            } while (!merge.getRange(rangeCount).contains(row, col));
            int ruleCount = merge.getRuleCount();
            for (int i = 0; i < ruleCount; i++) {
                CellFormat rule = merge.getRule(i);
                if (rule.matches(cell, row, col)) {
                    try {
                        result = (CellData) base.clone(workbook.getStyleSet());
                        rule.applyTo(result);
                        return result;
                    }
                    catch (Throwable ex) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    CellData applyTableStyle(CellRecord cell, int row, int col, CellData base) {
        if (hyperlinks == null) {
            return base;
        }
        CellData result = base;
        int count = hyperlinks.size();
        // Table styles are loaded lazily, only when tables exist and the style map is still empty.
        if (count > 0 && workbook.pivotsByName.size() == 0) {
            hyperlinks.load();
        }
        for (int i = 0; i < count; i++) {
            SpreadsheetTable table = hyperlinks.getTable(i);
            if (table.containsCell(row, col)) {
                TableStyle style = table.getCustomStyle();
                if (style == null) {
                    TableBuiltInStyles tableBuiltInStyles = table.getTableBuiltInStyles();
                    if (tableBuiltInStyles != null) {
                        // A built-in table style is looked up by its enum name followed by " 2".
                        String name = tableBuiltInStyles.name() + " 2";
                        style = workbook.pivotsByName.get(name);
                    }
                }
                if (style != null && style.getStyleCount() != 0) {
                    try {
                        result = (CellData) base.clone(workbook.getStyleSet());
                        table.applyTableStyle(result, row, col, style);
                        return result;
                    }
                    catch (Throwable ignored) {
                    }
                }
            }
        }
        return result;
    }

    public final CellRow getRow(int row) {
        return rowTable.getRow(row);
    }

    public void copyCellTo(int row, int col, com.selnotia.util.CellValue target) {
        if (row < rowTable.size()) {
            CellRow cellRow = rowTable.getRow(row);
            if (cellRow != null) {
                CellRecord cell = cellRow.getCell(col);
                if (cell != null) {
                    target.set(cell);
                    return;
                }
            }
        }
        target.reset();
    }

    public short getCellFormatIndex(int row, int col) {
        CellRecord cell = getCell(row, col);
        CellData effective;
        if (cell != null) {
            effective = cell.style;
        }
        else {
            CellData colStyle = colInfo.get(col).getFormat();
            if (colStyle != workbook.getStyleDefault()) {
                effective = colStyle;
                // For a cell with no record, the column format is used only when flagT is set;
                // otherwise the row format is used.
                if (!colStyle.flagT) {
                    effective = rowInfo.get(row).getFormat();
                }
            }
            else {
                effective = rowInfo.get(row).getFormat();
            }
        }
        return effective.styleRef.getType();
    }

    public final CellRow getOrCreateRow(int row) {
        // The table is grown to row + 1 entries before an empty row is created in place.
        if (rowTable.size() <= row) {
            rowTable.ensureSize(row + 1, true);
        }
        CellRow cellRow = rowTable.getRow(row);
        if (cellRow == null) {
            cellRow = new CellRow(this);
            rowTable.setRow(row, cellRow);
        }
        return cellRow;
    }

    @Override
    public boolean isColHidden(int i) {
        return colInfo.get(i).isHidden();
    }

    @Override
    public boolean isDefaultRowHeightAutomatic() {
        return rowInfo.defaultAutoHeight;
    }

    public boolean hasUrlLink(int row, int col) {
        CellRecord cell = getCell(row, col);
        if (cell != null && cell.isHidden()) {
            DrawObject owner = cell.getOwner();
            return owner != null && owner.isFloating();
        }
        return false;
    }

    public boolean hasCellAt(int row, int col) {
        com.selnotia.ss.links.LinkArea hit = getAnnotationRange(row, col, row, col);
        // A link is reported only when exactly one area covers the cell.
        return hit != null && hit.getCount() == 1;
    }

    @Override
    public boolean isHyperlink(int i, int j) {
        return hasCellAt(i, j) || hasUrlLink(i, j);
    }

    @Override
    public boolean isRowHeightAutomatic(int i) {
        return rowInfo.get(i).autoHeight;
    }

    @Override
    public boolean isRowHidden(int i) {
        return rowInfo.get(i).isHidden();
    }

    public boolean getCellValueOrEmpty(int row, int col, com.selnotia.util.CellValue target) {
        if (row < rowTable.size()) {
            CellRow cellRow = rowTable.getRow(row);
            if (cellRow != null) {
                CellRecord cell = cellRow.getCell(col);
                if (cell != null) {
                    if (cell.isNumber()) {
                        target.setNumber(cell.numberValue);
                        return true;
                    }
                    // Missing rows or cells and empty cells read as zero. Any other non-number
                    // cell returns false and leaves target untouched.
                    if (cell.isEmpty()) {
                        target.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }
        target.setZero();
        return true;
    }

    public void clearSheetCache() {
        workbook.pivotCache();
    }

    public void fillFormula(int r1, int c1, int r2, int c2, com.selnotia.util.CharBuffer chars,
                            com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        checkLocked(r1, c1, r2, c2, (short) 16);
        setCellParsed(r1, c1, true, chars, false, options);
        CellRecord cell = getCell(r1, c1);
        cell.adjustRange(r1, c1);
        cell.getOwner().draw(workbook.calcEngine(), r1, c1, r2, c2);
        CellRange2 origin = new CellRange2(r1, c1);
        CellRange2 extra = new CellRange2();
        // The parsed first cell is copied across the rest of row r1, then to every column of the
        // remaining rows. For r1..r2 = 0..2 and c1..c2 = 0..1, that is (0,1), then (1,0)-(2,1).
        if (c2 > c1) {
            extra.set(r1, c1 + 1, r1, c2);
            copyRange(extra, this, origin, null, (short) 0, false, (short) 1, false);
        }
        if (r2 > r1) {
            extra.set(r1 + 1, c1, r2, c2);
            copyRange(extra, this, origin, null, (short) 0, false, (short) 1, false);
        }
    }

    public void exportToFile(String fileName, StyleSource source, boolean includeStyles, boolean includeHidden) {
        com.selnotia.io.TextFileWriter out = new com.selnotia.io.TextFileWriter(fileName);
        try {
            writeTo(source, out, includeStyles, includeHidden, true);
            out.close();
        }
        catch (Exception ignored) {
        }
    }

    public void setCellText(int row, int col, String text, com.selnotia.util.FormatOptions options) throws com.selnotia.util.XlsException {
        setCellText(row, col, false, text, options);
    }
}
