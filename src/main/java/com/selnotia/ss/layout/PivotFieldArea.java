/*
 * Builds and draws one axis of a pivot table, the row area or the column area chosen at
 * construction, as an ordered list of CellRun lines. rebuildItems resets the per-build state and
 * refreshes each entry, then rebuildLayout feeds every accepted source record through
 * collectResults and buildLine, which create a line or reuse an existing one by a key computed
 * from the line's values, kind and extent. Later passes add lines for values without data, sort,
 * compact and drop hidden lines, and the finished list is moved into previousItems and
 * previousList so that isValidSelection can test records against it. refreshLayout splits the
 * area's range into header, line and label sub-ranges, and getCell, canChangeRange, setItemName
 * and applyToSheet map sheet cells to lines and positions through them. The nested ItemSorter
 * ranks lines of data fields by aggregated values and hides those past each field's limit.
 */
package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellFormat;
import com.selnotia.spreadsheet.CellRange3;
import com.selnotia.spreadsheet.Formula;
import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.SheetDrawing;
import com.selnotia.ss.layout.CellRun.CellArray;
import com.selnotia.ss.layout.CellRun.CellRunArray;
import com.selnotia.ss.layout.PivotItem.PivotCellList;
import com.selnotia.ss.layout.PivotValue.PivotValueList;
import com.selnotia.ss.pivot.LayoutSettings;
import com.selnotia.util.CompareContext;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.SheetException;
import com.selnotia.util.SortHelper;
import com.selnotia.util.SortableList;
import com.selnotia.util.TextBuffer;

public class PivotFieldArea extends PivotArea {
    /**
     * Reused by applyToSheet to hand a shifted copy of the line range to the table as its target
     * without allocating a new range each time.
     */
    private final CellRange3 rangeCache = new CellRange3();
    /**
     * Lines returned by collectResults; the array is cleared at the start of every call, and
     * expandLevel clears it too, so a caller must finish with the result before the next build
     * step.
     */
    private CellRunArray resultItems;
    /**
     * Lookup set of the lines built in the current pass, which lets createLine return an existing
     * line instead of adding a duplicate; it is cleared whenever items is cleared or replaced.
     */
    private PivotLineSet itemList;

    /**
     * Scratch array with one slot per entry that holds the values of the record or combination
     * currently being turned into lines.
     */
    private CellArray rowBuffer;
    /**
     * Second scratch array, used by the helpers of buildLine and by the grand total code;
     * buildLine reads its data from rowBuffer while writing child lines into this one, so the two
     * must stay distinct objects.
     */
    private CellArray colBuffer;
    
    /**
     * Cells that show the lines; getCell, canChangeRange and setItemName turn a sheet cell into a
     * line index and a position within the line through this range and its isByColumn flag.
     */
    private PivotRange totalRange;
    /**
     * Header cells that show the entry captions, one per entry; it stays null in the column area
     * when the table has no auto filter, and the code checks for that before use.
     */
    private PivotRange dataRange;
    /**
     * Whole range of the area; it is only assigned for the row area.
     */
    private PivotRange labelRange;
    
    /**
     * True when one entry is the data placeholder, so each line carries a data item at
     * subtotalIndex.
     */
    private boolean grouped;
    /**
     * Highest entry position of a sorted field or of a field named in a selection, or -1 when
     * none; hasSortIndex tests it, and rebuildCombinations reads it on the opposite area.
     */
    private int sortIndex;
    /**
     * Position of the data placeholder among the entries, or -1 when the area has none.
     */
    private int subtotalIndex;
    
    /**
     * Scratch lists for findMatchingItem, created on first use and reset on every call.
     */
    private PivotCellList cellBuffer;
    private PivotValueList valueBuffer;
    
    /**
     * Next index handed to a new line; rebuildItems sets it back to 0 so indexes count up from
     * zero in each build.
     */
    private int nextId;
    /**
     * Set when a value named in a flagged selection is hidden; removeHiddenItems does nothing
     * unless it is set.
     */
    private boolean changed;
    /**
     * Cleared when any field is a data field or pending; buildLine then skips the subtotal lines
     * of the last field.
     */
    private boolean allowNesting;
    
    /**
     * Header cells of the column area to the right of the placed fields, or null when the fields
     * reach the right edge of the selection.
     */
    private CellRange3 dirtyRange;
    
    /**
     * Set by collectSelections when the only data field sits at position 0; isValidSelection then
     * checks just that field's value instead of looking up whole lines.
     */
    private boolean singleValue;
    
    /**
     * Lines of the last finished rebuildLayout; a non-null value switches isValidSelection to key
     * lookups in previousList.
     */
    private CellRunArray previousItems;
    private PivotLineSet previousList;
    /**
     * Record filter created by the data source on first use in rebuildCombinations and kept for
     * later calls.
     */
    private ItemFilters.RangeSearcher filterHelper;
    
    /**
     * True when the cache holds no data items; enumerateCombinations then accepts every value
     * without asking filterHelper.
     */
    private boolean emptyData;
    
    private final boolean rowArea; // true for the rows, false for the columns
    private CellRunArray items;   // array of results (CellRun)

    /**
     * The caption passed to the base class is the hint text for the empty area; every collection
     * is created here so the rebuild methods can clear them without null checks, while
     * previousItems and previousList stay null until the first rebuildLayout.
     */
    PivotFieldArea(PivotTable owner, boolean isRows) {
        super(owner, isRows ? "Drop Row Fields Here" : "Drop Column Fields Here");
        rowArea = isRows;
        items = new CellRunArray();
        itemList = new PivotLineSet();
        resultItems = new CellRunArray();
        rowBuffer = new CellArray();
        colBuffer = new CellArray();
    }
    
    /**
     * Builds an empty area of the same orientation on the copy of the owning table; copyFields
     * fills it afterwards.
     */
    @Override
    protected Mutable createCopy(CopyInfo table) {
        PivotFieldArea copy = new PivotFieldArea((PivotTable)getTable().copy(table), rowArea);
        return copy;
    }
    
    /**
     * Copies the lines before delegating to the base class for the entries and the rest of the
     * shared state.
     */
    @Override
    protected void copyFields(Const src, CopyInfo table) {
        PivotFieldArea o = (PivotFieldArea)src;
        items.copy(o.items, table);
        super.copyFields(src, table);
    }

    /**
     * Recomputes the area's cells from the table's selection range and its data row and column,
     * then carves them into sub-ranges; the row area lies left of the data column, the column area
     * lies above the data row.
     */
    @Override
    protected void refreshLayout() throws SheetException
    {
        super.refreshLayout();
        
        final PivotTable table = getTable();
        CellRange3 selRange = table.getSelectionRange();
        int row = table.getDataRow();
        int col = table.getDataColumn();
        if (isRowArea())
        {
            // The clear starts one row above the data row so the caption row is cleared as well,
            // except when the area has no entries.
            clearRange(row - (getSize() <= 0 ? 0 : 1), selRange.getFirstColumn(), selRange.getLastRow(), col - 1);
            truncateArea(selRange.getFirstRow(), selRange.getFirstColumn(), selRange.getLastRow(), col - 1);
            CellRange3 r = getRange();
            // The header is the first row of the area; for rows 3 to 7 it is row 3 and the line
            // range below is rows 4 to 7.
            dataRange = addSubRange(r.getFirstRow(), r.getFirstColumn(), r.getFirstRow(), r.getLastColumn(), true, Integer.MAX_VALUE, r.getRowCount(), 1, false);
            // When the area is a single row, the first row plus one would pass the last row, so
            // the line range falls back to that same row and overlaps the header.
            totalRange = addSubRange(r.getFirstRow() + 1 <= r.getLastRow() ? r.getFirstRow() + 1 : r.getLastRow(), r.getFirstColumn(), r.getLastRow(), r.getLastColumn(), true, Integer.MAX_VALUE, r.getRowCount(), 1, false);
            labelRange = addSubRange(r.getFirstRow(), r.getFirstColumn(), r.getLastRow(), r.getLastColumn(), true, Integer.MAX_VALUE, r.getRowCount(), 1, false);
            int size = getSize();
            // set the border for this area
            for(int i = 0;i < size;i++){
                setCellBorder(row - 1, selRange.getFirstColumn() + i);
            }
        }
        else
        {
            // Clears from the top of the selection to the row above the data row, from the data
            // column to the right edge.
            clearRange(selRange.getFirstRow(), col, row - 1, selRange.getLastColumn());
            truncateArea(selRange.getFirstRow(), selRange.getFirstColumn(), row - 1, selRange.getLastColumn());
            CellRange3 r = getRange();
            // The column area's line range is laid out by column, so getCell takes the line from
            // the column offset and the position from the row offset.
            totalRange = addSubRange(r.getFirstRow() + 1 <= r.getLastRow() ? r.getFirstRow() + 1 : r.getLastRow(), r.getFirstColumn(), r.getLastRow(), r.getLastColumn(), true, Integer.MAX_VALUE, 1, r.getColumnCount(), true);
            final int size = getSize();
            // Without the auto filter the column area has no header row at all, which applyToSheet
            // and getCell rely on through the null dataRange.
            if (table.isAutoFilterEnabled()){
                dataRange = addSubRange(r.getFirstRow(), r.getFirstColumn(), r.getFirstRow(), r.getLastColumn(), true, Integer.MAX_VALUE, 1, 1, false);
                for(int i = 0;i < size;i++){
                    setCellBorder(selRange.getFirstRow(), col + i);
                }
            }
            else{
                dataRange = null;
            }
            // The dirty range is needed when the fields stop short of the right edge, or when the
            // area is empty and there are several data items, or one data item with fields in the
            // row area.
            int n = table.getRowArea().getSize();
            int cc = table.getCache().getCount();
            // Example: data column 5 with two fields covers columns 5 and 6; a selection ending at
            // column 9 makes the dirty range columns 7 to 9 on the first row.
            if (size > 0 && selRange.getLastColumn() > col + (size - 1) ||
                   size == 0 && (cc == 1 && n > 0 || cc > 1))
            {
                // set up a dirty range
                if (dirtyRange == null)
                    dirtyRange = new CellRange3();
                // The dirty range is one row high: the top row of the selection from the first
                // free column to the last column.
                dirtyRange.setFirstRow(selRange.getFirstRow());
                dirtyRange.setFirstColumn(size <= 0 ? col : col + size);
                dirtyRange.setLastRow(selRange.getFirstRow());
                dirtyRange.setLastColumn(selRange.getLastColumn());
            }
            else
                dirtyRange = null;
        }
    }
    
    /**
     * Returns the entry or data item shown at a sheet cell of this area, or null for cells that
     * show none.
     */
    @Override
    protected PivotItem getCell(int row, int col)
    {
        final int size = getSize();
        final PivotTable table = getTable();
        // An empty or one-field column area without a header row that is the table's active area
        // lets the cache answer for the cell directly.
        if (!isRowArea() && !table.isAutoFilterEnabled() && size <= 1 && table.getActiveArea() == this && table.getCache().getCount() > 0)
            return table.getCache().getCell(row, col);
        if (size == 0)
            return null;
        // In the header row, the column offset picks the entry; a header cell right of the last
        // entry finds none and the method returns null.
        if (dataRange != null && dataRange.getRange().contains(row, col))
        {
            PivotItem ci = getEntry(col - dataRange.getRange().getFirstColumn());
            if (ci != null)
                return ci;
        }
        else if (getCount() > 0 && totalRange.getRange().contains(row, col))
        {
            int line = totalRange.isByColumn() ? col - totalRange.getRange().getFirstColumn() : row - totalRange.getRange().getFirstRow();
            int pos = totalRange.isByColumn() ? row - totalRange.getRange().getFirstRow() : col - totalRange.getRange().getFirstColumn();
            // With a clean table and no data items there are no lines yet, so only the entry at
            // the position is reported, and never the placeholder.
            if (!table.isDirty() && table.getCache().getCount() == 0)
            {
                PivotItem ci = getEntry(pos);
                return ci != null && !ci.isDataPlaceholder() ? ci : null;
            }
            if (line >= this.getCount())
                return null;
            CellRun r = getItem(line);
            // Blank lines show nothing, and a grand total line shows the data item of its kind.
            if (r.isBlankLine())
                return null;
            if (r.isGrandTotal())
                return table.getCache().getDataItem(r.getKind());
            // A filled position reports the entry there; a placeholder position reports the data
            // item chosen by the line's kind instead of the placeholder itself.
            PivotDatum ck = r.cellAt(pos);
            if (ck != null && !ck.isBlank())
            {
                if (r.isMergedStart())
                {
                    // On a merged start line every position but the last reports its own entry,
                    // and the last position reports the line's final entry.
                    if (pos < r.getCellCount() - 1)
                    {
                        PivotItem ci = getEntry(pos);
                        if (ci != null && ci.isDataPlaceholder())
                            return table.getCache().getDataItem(r.getKind());
                        return ci;
                    }
                    return getEntry(r.getCellCount() - 1);
                }
                PivotItem ci = getEntry(pos);
                if (ci != null && ci.isDataPlaceholder())
                    return table.getCache().getDataItem(r.getKind());
                return ci;
            }
            // A blank position of a spanning line belongs to the last entry; any other line's
            // blank position belongs to the entry of its last cell.
            if (r.isSpanning())
                return getEntry(size - 1);
            return getEntry(r.getCellCount() - 1);
        }
        return null;
    }
    
    /**
     * Reads the data item at the data field position of the line under the cell; the line offset
     * is taken the same way as in getCell, and null is returned for blank lines or when that cell
     * holds no data item.
     */
    protected PivotDataItem getValueCell(int row, int col)
    {
        int line = totalRange.isByColumn() ? col - totalRange.getRange().getFirstColumn() : row - totalRange.getRange().getFirstRow();
        if (this.getCount() > 0)
        {
            CellRun r = getItem(line);
            if (r != null && !r.isBlankLine())
            {
                PivotDatum ck = r.cellAt(getDataFieldIndex());
                if (ck.isDataItem())
                    return (PivotDataItem)ck;
            }
        }
        return null;
    }
    
    /**
     * Cuts the line list down to the given number of lines.
     */
    protected void truncateItems(int newSize){
        items.truncate(newSize);
    }
    
    /**
     * Adds a new line straight to items; it is not entered in itemList, so createLine never finds
     * it as an existing line.
     */
    protected CellRun createItem(int size, short kind, int index){
        CellRun item = new CellRun(size, kind, index);
        items.add(item);
        return item;
    }
    
    /**
     * Returns the single line for this combination of kind, realize flag, extent and cell values,
     * creating and indexing it on first request; a later hidden request never hides an existing
     * line, but a visible request unhides it.
     */
    protected CellRun createLine(short kind, boolean expandedLine, boolean realize, int extent, boolean hidden, boolean added, CellArray data)
    {
        long key = computeLineKey(kind, realize, extent, data);
        // The key alone may be shared by different lines, so the lookup is also given extent,
        // kind, realize flag and cells.
        CellRun r = itemList.find(key, extent, kind, realize, data);
        if (r == null) {
            // A grouped line records the legacy index of the data item it carries at the
            // placeholder slot.
            r = new CellRun(key, expandedLine, realize, kind, extent, grouped, grouped ? data.get(subtotalIndex).getLegacyNewIndex() : 0);
            if (grouped)
                r.setGroupIndex(subtotalIndex);
            
            r.setHidden(hidden);
            r.setAdded(added);
            // The legacy index is the line's position in items when created, which
            // ItemSorter.compare uses to restore creation order.
            r.setLegacyNewIndex(items.size());
            items.add(r);
            itemList.add(r);
            // Cells are added one by one, so the line keeps the current datums even after the
            // shared buffer is rewritten for the next line.
            final int size = data.size();
            for (int i = 0; i < size; i++)
                r.addCell(data.get(i));
            
            // blank lines and unmarked outline lines get no index of their own
            if (kind != 14 && (kind != 0 || !expandedLine || isInnerField((PivotField)getEntry(extent - 1))))
            {
                // For a grouped line with a data item other than the first, the line shares the
                // index of the line with the same values for an earlier data item, so all data
                // items of one combination use one index.
                if (isGrouped() && data.get(subtotalIndex).getLegacyNewIndex() > 0)
                {
                    int col = data.get(subtotalIndex).getLegacyNewIndex();
                    int adj;
                    // reuse the index of the same line for an earlier data item
                    for (adj = 0; adj < col; adj++)
                    {
                        // The placeholder slot of the caller's buffer is overwritten while probing
                        // and restored in both outcomes, so the caller sees its buffer unchanged.
                        data.set(subtotalIndex, getTable().getCache().getDataItem(adj));
                        long key2 = computeLineKey(kind, realize, extent, data);
                        CellRun r2 = itemList.find(key2, extent, kind, realize, data);
                        if (r2 != null)
                        {
                            r.setIndex(r2.getIndex());
                            data.set(subtotalIndex, getTable().getCache().getDataItem(col));
                            break;
                        }
                    }
                    // No earlier data item had a line; example: data item 2 with no match for
                    // items 0 and 1 takes nextId, while a match on item 0 with index 5 makes this
                    // line index 5.
                    if (adj == col)
                    {
                        data.set(subtotalIndex, getTable().getCache().getDataItem(col));
                        r.setIndex(nextId++);
                    }
                    return r;
                }
                // Each indexed line that is not grouped, or carries the first data item, gets the
                // next number.
                r.setIndex(nextId++);
            }
        }
        else if (!hidden)
            r.setHidden(hidden);
        
        return r;
    }
    
    protected CellRun createSimpleLine(short kind, boolean realize, int extent, boolean hidden, CellArray data)
    {
        return createLine(kind, false, realize, extent, hidden, false, data);
    }
    
    protected CellRun createLineAt(short kind, int extent, boolean hidden, boolean added, CellArray data)
    {
        return createLine(kind, false, false, extent, hidden, added, data);
    }
    
    /**
     * Encodes a line as a mixed-radix number: each position is one digit with base value count
     * plus one, a blank cell takes the top digit so it differs from every real index, and kind,
     * style, extent and kind again are folded in at the end.
     */
    private long computeLineKey(short kind, boolean realize, int extent, CellArray data)
    {
        long key = 0;
        int size = data.size();
        for (int i = 0; i < size; i++)
        {
            PivotDatum cell = data.get(i);
            PivotItem info = getEntry(i);
            // Example: two fields with 3 and 4 values and cells with indexes 1 and 2 give 1 times
            // 5 plus 2, which is 7, before the style, extent and kind steps.
            if (i > 0)
                key *= ((info.isDataPlaceholder() ? getTable().getCache().getCount() : ((PivotField)info).getValueCount()) + 1);
            if (cell.isBlank())
            {
                if (info.isDataPlaceholder())
                    key += getTable().getCache().getCount();
                else
                    key += ((PivotField)info).getValueCount();
            }
            else
                key += cell.getLegacyNewIndex();
        }
        // Five slots are left for the style, then getSize slots for the extent and fifteen for the
        // kind; Java long arithmetic wraps silently if a product passes the long range.
        key *= 5L;
        key += CellRun.kindToStyle(kind, realize);
        key *= getSize();
        key += extent;
        key *= 15;
        key += kind;
        return key;
    }
    
    protected boolean isRowArea(){
        return rowArea;
    }
    
    protected boolean isGrouped(){
        return grouped;
    }
    
    protected int getSubtotalIndex(){
        return subtotalIndex;
    }
    
    /**
     * True when rebuildItems found a sorted or selected field; collectResults and isValidSelection
     * then keep values below a collapsed one instead of blanking them.
     */
    protected boolean hasSortIndex(){
        return sortIndex >= 0;
    }
    
    /**
     * Only the row area nests: true when any entry but the last is an expanded field; the column
     * area always answers false.
     */
    protected boolean hasNestedItems()
    {
        if (isRowArea())
        {
            final int size = getSize() - 1;
            for (int i = 0; i < size; i++)
            {
                PivotItem info = getEntry(i);
                if (!info.isDataPlaceholder() && ((PivotField)info).isExpanded())
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Rejects items that are not available and, in the column area only, fields whose cache holds
     * more than 8000 entries; drawings are cleared before the base insert and the owner is set
     * after it.
     */
    @Override
    protected void insertItem(PivotItem item) throws SheetException
    {
        if (!item.isAvailable())
            throw new SheetException("TooManyItems");
        if (!isRowArea() && !item.isDataPlaceholder() && ((PivotField)item).getFieldCache().getCount() > 8000)
            throw new SheetException("TooManyItems");
 
        clearDrawings();
        super.insertItem(item);
        item.setOwner(this);
    }
    
    /**
     * Applies the context's show mode to the marked flag of every field, but only when the context
     * shows all items or has a filter; in FIRST_ONLY mode only position 0 is marked, and only when
     * the area has more than one entry.
     */
    protected void updateItemFlags()
    {
        PivotContext context = getTable().getContext();
        LayoutSettings.Mode flag = context.getShowMode();
        if (context.isShowAll() || context.hasFilter())
        {
            int size = getSize();
            for (int i =0;i<size;i++)
            {
                PivotItem info = getEntry(i);
                if (!info.isDataPlaceholder())
                {
                    PivotField field = (PivotField)info;
                    if (flag == LayoutSettings.Mode.OFF)
                        field.setMarked(false);
                    else if (flag == LayoutSettings.Mode.ON)
                        field.setMarked(true);
                    else if (flag == LayoutSettings.Mode.FIRST_ONLY)
                        field.setMarked(i == 0 && size > 1);
                }
            }
        }
    }
    
    /**
     * Same limits as insertItem; the base insert is asked not to refresh so that flags are set
     * here first, and the whole table is refreshed at the end in every case.
     */
    @Override
    protected void insertItemAt(PivotArea src, PivotItem item, int pos, boolean update) throws SheetException
    {
        if (!item.isAvailable())
            throw new SheetException("TooManyItems");
        if (!isRowArea() && !item.isDataPlaceholder() && ((PivotField)item).getFieldCache().getCount() > 8000)
            throw new SheetException("TooManyItems");
        
        clearDrawings();
        // Read before the base insert, so a null means the item had no area before this call, and
        // only such a field with no values receives a default item.
        PivotArea area = item.getArea();
        super.insertItemAt(src, item, pos, false);
        item.setOwner(this);
        if (!item.isDataPlaceholder())
        {
            PivotField field = (PivotField)item;
            if (area == null && field.getValueCount() == 0)
            {
                field.addDefaultItem();
            }
        }
        updateItemFlags();

        if (update)
        {
            item.refresh();
        }
        getTable().refreshAll();
    }
    
    /**
     * Detaches the item from this area and reapplies the mark flags to the remaining fields; the
     * item is refreshed only when asked.
     */
    @Override
    protected void removeItem(PivotItem item, boolean refresh) throws SheetException
    {
        clearDrawings();
        super.removeItem(item, false);
        item.setOwner((PivotArea)null);
        updateItemFlags();
        if (refresh)
            item.refresh();
    }
    
    /**
     * The axis kind is 1 for rows and 2 for columns, the same values rebuildLayout passes to the
     * cache.
     */
    @Override
    protected short getAxisKind(){
        return isRowArea()? (short)1 : (short)2;
    }
    
    /**
     * Clears the drawing and redraws each entry at the first cell of the range with the same
     * index, so the range list and the entries must line up by position.
     */
    protected void redrawFields() throws SheetException
    {
        SheetDrawing drawing = getDrawing();
        RangeList list = getRangeList();
        clearDrawings();
        int size = list.size();
        while (--size >= 0)
        {   //redraw each field
            CellRange3 rng = list.get(size);
            getEntry(size).applyRange(drawing, rng.getFirstRow(), rng.getFirstColumn(), rng.getFirstRow(), rng.getFirstColumn(), true);
        }
    }
    
    /**
     * Only does work when a drawing exists and already holds something.
     */
    protected void clearDrawings() throws SheetException
    {
        SheetDrawing drawing = getDrawing();
        if (drawing != null && drawing.hasDrawing())
        {
            int size = getSize();
            while (--size >= 0)
                getEntry(size).clearDrawing();
        }
    }
    
    /**
     * Writes the area to the sheet: entry captions in the header, every line through
     * CellRun.applyTo, a caption or data item name for an empty area, and, when drawing is shown
     * and formats are unlocked, borders that outline each group of lines.
     */
    @Override
    protected void applyToSheet()
    {
        PivotTable table = getTable();
        SheetDrawing drawing = getDrawing();
        FormatTable formats = table.getFormatTable();
        int size = getSize();
        // 0 exactly when refreshLayout left dataRange null, so the header is only written when it
        // exists.
        int headerview = !isRowArea() && !table.isAutoFilterEnabled() ? 0 : 1;
        int count = countVisible();
        if (size > 0)
        {
            int lastRow = table.getSelectionRange().getLastRow();
            int lastCol = table.getSelectionRange().getLastColumn();
            if (headerview != 0)
            {
                CellRange3 rng2 = dataRange.getRange();
                for (int i = 0;i<size;i++)
                {
                    int r = rng2.getFirstRow();
                    int c = rng2.getFirstColumn() + i;
                    if (r <= lastRow && c <= lastCol)
                    {
                        PivotItem info = getEntry(i);
                        CellFormat fmt = formats.getFieldFormat(r, c, info);
                        drawing.setCell(r, c, info.getValue(), fmt, false);
                    }
                }
                // The column area blanks the header cells right of its last entry up to the last
                // column of the selection.
                if (!isRowArea())
                {
                    int r = rng2.getFirstRow();
                    int c = rng2.getFirstColumn() + size;
                    for (int i = c;i<=lastCol;i++)
                    {
                        drawing.setCell(r, i, null, formats.getFormat(r, i), false);
                    }
                }
            }
            // Lines exist only for a dirty table or one with data items; with none drawn the whole
            // line range becomes the table's target.
            if (table.isDirty() || table.getCache().getCount() > 0)
            {
                CellRange3 rng = totalRange.getRange();
                if (count == 0)
                    table.setTarget(rng);
                else
                {
                    boolean flag = totalRange.isByColumn();
                    for (int x = 0;x<count;x++)
                        getItem(x).applyTo(x, table, rng, flag);
                    // When the column area has fewer lines than entries, the target starts right
                    // after the last drawn column.
                    if (!isRowArea() && count < size)
                    {
                        rangeCache.set(rng);
                        rangeCache.setFirstColumn(rng.getFirstColumn() + count);
                        table.setTarget(rangeCache);
                    }
                }
            }
        }
        else if (table.getCache().getCount() > 0)
        {
            // An empty column area with a single data item blanks the top right cell of the
            // selection.
            if (!isRowArea() && table.getCache().getCount() == 1)
            {   
                int r = table.getSelectionRange().getFirstRow();
                int c = table.getSelectionRange().getLastColumn();
                CellFormat fmt = formats.getFormat(r, c);
                getDrawing().setCell(r, c, null, fmt, false);
            }
            // An empty area shows the table caption in its header row when it has one, or the name
            // of the first data item otherwise.
            CellRange3 rng3 = totalRange.getRange();
            if (headerview != 0)
            {
                TextBuffer cells = getTextBuffer();
                cells.setText(table.getCaption());
                CellFormat fmt = formats.getFormat(rng3.getFirstRow(), rng3.getFirstColumn());
                
                getDrawing().setCell(rng3.getFirstRow(), rng3.getFirstColumn(), cells, fmt, false);
            }
            else
            {
                TextBuffer cellPart = table.getCache().getDataItem(0).getValue();
                CellFormat fmt = formats.getFormat(rng3.getFirstRow(), rng3.getFirstColumn());
                getDrawing().setCell(rng3.getFirstRow(), rng3.getFirstColumn(), cellPart, fmt, false);
            }
        }
        else
            table.setTarget(getRange());
        
        if (table.isShowDrawing() && !formats.isLocked())
        {
            CellRange3 rng4 = totalRange.getRange();
            int startRow = rng4.getFirstRow();
            int startCol = rng4.getFirstColumn();
            int[] oldNumbers = new int[getSize()];
            int lastIndex = 0;
            // The loop runs one step past the last line with a level of 0, which closes every
            // group still open.
            for (int x = 0; x <= count; x++)
            {
                int newNumber = 0;
                if (x < count)
                {
                    CellRun r = getItem(x);
                    newNumber = r.getRow();
                    int visible = r.getCellCount();
                    if (visible < size)
                    {   // border over the cells the line leaves empty
                        if (isRowArea())
                            drawing.setBorder(startRow + x, startCol + visible - 1, startRow + x, startCol + size - 1, false);
                        else
                            drawing.setBorder(startRow + visible - 1, startCol + x, startRow + size - 1, startCol + x, false); 
                    }
                }
                // Levels come from compactItems: the number of leading cells a line shares with
                // the line above.
                if (newNumber > lastIndex)
                {
                    for (int j = lastIndex; j < newNumber; j++)
                        oldNumbers[j] = x - 1;
                    lastIndex = newNumber;
                }
                else if (newNumber < lastIndex)
                {
                    for (int j = newNumber; j < lastIndex; j++)
                    {
                        if (isRowArea())
                            drawing.setBorder(startRow + oldNumbers[j], startCol + j, startRow + x - 1, startCol + j, false);
                        else
                            drawing.setBorder(startRow + j, startCol + oldNumbers[j], startRow + j, startCol + x - 1, false);
                    }
                    lastIndex = newNumber;
                }
            }
        }
    }
    
    /**
     * Prepares a fresh build: clears lines and caches, refreshes every entry from last to first,
     * records grouping, nesting and sort positions, then marks values named by the data source's
     * selections.
     */
    protected void rebuildItems() throws SheetException{
        restart:
        while (true)
        {
            int size = getSize();
            itemList.clear();
            items.clear();
            singleValue = false;
            previousItems = null;
            // A clean table without data items keeps an empty line list and skips the rest.
            if (!getTable().isDirty() && getTable().getCache().getCount() == 0)
                return;
            // Both scratch buffers get one slot per entry before any line is built.
            rowBuffer.setSize(size, true);
            colBuffer.setSize(size, true);
            clearCache();
            grouped = false;
            subtotalIndex = -1;
            nextId = 0;
            sortIndex = -1;
            changed = false;
            allowNesting = true;
            // Walks from the last entry down; the first sorted field found is the highest, and the
            // comparison keeps it.
            int i = getSize();
            while (--i >= 0)
            {
                PivotItem info = getEntry(i);
                info.update();
                if (info.isDataPlaceholder()){
                    grouped = true;
                    subtotalIndex = i;
                    continue;
                }
                PivotField field = (PivotField)info;
                // An entry that is no longer available is detached and the table marked dirty,
                // then the whole build starts over because the entry positions have shifted.
                if (!field.isAvailable())
                {
                    // the field changed, start again
                    getTable().setDirty(true);
                    detachField(field);
                    continue restart;
                }
                field.clearState();
                // A field that needs reloading loses its values before it is updated again.
                if (field.needsReload())
                {
                    field.getValueList().clear();
                    info.update();
                }
                // Data fields and pending fields both turn off the subtotal lines of the last
                // field in buildLine.
                if (field.isDataField()){
                    allowNesting = false;
                }
                if (field.isPending()){
                    allowNesting = false;
                }
                field.rebuildIndex();
                if (field.isSorted() && i > sortIndex){
                    sortIndex = i;
                }
            }
            // then update the selections
            final PivotDataSource source = getTable().getDataSource();
            // Each selection group aimed at a cache field raises sortIndex to that field's
            // position in this area.
            int size2 = source.getSelectionCount();
            for (i = 0; i < size2; i++)
            {
                Selection ent = source.getSelection(i);
                final int m = ent.size();
                for (int j = 0; j < m; j++)
                {
                    ItemGroup fr = (ItemGroup) ent.getSub(j);
                    if (fr.getTarget() instanceof CacheField)
                    {
                        PivotField field = getTable().getField(getTable().getCache().indexOfField((CacheField) fr.getTarget()));
                        int index = getPosition(field);
                        if (index > sortIndex)
                            sortIndex = index;
                        // Only flagged groups mark their values as sorted, and the index test
                        // skips fields not found in this area; any hidden marked value sets
                        // changed so removeHiddenItems runs later.
                        for (int k = 0; fr.isFlagged() && index >= 0 && k < fr.getCount(); k++)
                        {
                            PivotValue vk = field.getValue(fr.getItem(k).getLegacyNewIndex());
                            vk.setSorted(true);
                            if (vk.isHidden())
                                changed = true;
                        }
                    }
                }
            }
            return;
        }
    }
    
    /** check if the datum lies within the selection */
    protected boolean isValidSelection(PivotTable.Entry datum)
    {
        // Rebuilds the outline line this record would produce: fields up to the first collapsed
        // value get the record's values, later fields blank unless a sort index exists, and the
        // placeholder slot takes the data field's first item.
        if (previousItems != null)
        {
            int size = getSize();
            CellArray buffer = rowBuffer;
            int level = 0;
            PivotCache.DataField last = null;
            boolean layout = false;
            // level counts the filled positions and restarts at the placeholder position plus one,
            // mirroring extent in collectResults so the keys match.
            for(int i = 0;i<size;i++){
                PivotItem info = getEntry(i);
                if (info.isDataPlaceholder()){
                    level = i + 1;
                    last = (PivotCache.DataField)info;
                }
                else{
                    PivotField field = (PivotField)info;
                    PivotFieldCache cache = field.getFieldCache();
                    if (layout && !hasSortIndex())
                        buffer.set(i, info.getBlankItem());
                    else{
                        level++;
                        PivotValue field2 = field.getValueForCacheIndex(((CacheValue)datum.get(cache.getLegacyNewIndex())).getLegacyNewIndex());
                        buffer.set(i, field2);
                        if (!layout)
                            layout = field2.isCollapsed();
                    }
                }
            }
            if (last != null)
                buffer.set(last.getLegacyNewIndex(), last.getItem(0));
            // The key uses kind 0 and no realize flag, the same as the plain lines buildLine
            // creates.
            long key = computeLineKey((short)0, false, level, buffer);
            // there must be a current or previous line that matches
            if (itemList.find(key, level, (short)0, false, buffer) == null && previousList.find(key, level, (short)0, false, buffer) == null)
                return false;
        }
        else if (singleValue){
            // In single-value mode the record's value must exist, not be excluded and be accepted
            // by the field's area.
            PivotField field = (PivotField)getEntry(0);
            int value = ((CacheValue)datum.get(field.getFieldCache().getLegacyNewIndex())).getLegacyNewIndex();
            PivotValue k = ((PivotField)getEntry(0)).getValueForCacheIndex(value);
            return k != null && !k.isExcluded() && field.getArea().accepts(field, k);
        }
        return true;
    }
    
    /**
     * Resets the flags of every field and counts the data fields; exactly one, at position 0,
     * takes the single-value path, and any other nonzero count runs a full rebuildLayout.
     */
    protected void collectSelections() throws SheetException
    {
        int size = 0;
        int i = getSize();
        while (--i >= 0)
        {
            PivotItem info = getEntry(i);
            if (!info.isDataPlaceholder())
            {
                PivotField field = (PivotField)info;
                field.resetFlags();
                if (field.isDataField())
                    size++;
            }
        }
        if (size == 1 && !getEntry(0).isDataPlaceholder() && ((PivotField)getEntry(0)).isDataField())
        {
            singleValue = true;
            ((PivotField)getEntry(0)).finishSelection();
        }
        else if (size > 0)
            rebuildLayout();
    }

    /**
     * Runs every source record through the filter and collectResults, hands the lines to the
     * cache, then adds lines for selections and extra fields, sorts, drops hidden lines and ranks,
     * and finally keeps the result as the previous layout.
     */
    protected void rebuildLayout() throws SheetException
    {
        // Cleared first, so isValidSelection accepts every record while this pass runs.
        previousItems = null;
        previousList = null;
        PivotTable.Entry e = new PivotTable.Entry();
        PivotTable table = getTable();
        PivotDataSource source = table.getDataSource();
        int size = source.getRecordCount();
        PivotCache cache = table.getCache();
        int cacheCount = cache.getCount();
        int length = source.getFieldCount();
        cache.setArea(this);
        e.setSize(table.getRowCount(), true);
        // Fills the entry slot of each field cache with the record's value, so collectResults can
        // read a value by field cache index.
        for(int i = 0; i < size;i++){
            int j = length;
            while (--j >= 0){
                PivotFieldCache fw = source.getFieldCache(j);
                CacheValue value = fw.getValue(i);
                e.set(fw.getLegacyNewIndex(), value);
            }
            // Each line returned is registered with the cache under the record index; for a
            // grouped area that is one line, the one for the first data item.
            if (table.applyEntry(e)){
                CellRunArray sel = collectResults(e, cacheCount, false);
                int k = sel.size();
                while (--k >= 0){
                    cache.addRecord(sel.get(k), null, i);
                }
            }
        }
        // Sorts the lines, sets their levels and removes doubled blank lines before the selection
        // step reads levels.
        updateFilterItems();
        table.setLayoutChanged(false);
        // With selections, combinations of values without data are added, then the list is sorted
        // again and filtered by hidden values.
        if (source.getSelectionCount() > 0){
            rebuildCombinations(false);
            updateFilterItems();
            cache.refreshFields(this);
            removeHiddenItems();
        }
        int mcount = getCount();
        // Extra fields need lines for the data items as well: only the line's own data item when
        // grouped, otherwise every data item of the cache.
        if (source.getExtraFieldCount() > 0){
            for(int i =0;i<mcount;i++){
                CellRun cellrun = getItem(i);
                if (cellrun.needsValues() && isExpandableItem(cellrun) && getSize() > 0)
                {
                    if (isGrouped())
                        cache.addLine(this, cellrun, cache.getDataItem(cellrun.getKind()));
                    else
                        for(int k = 0;k<cache.getCount();k++)
                            cache.addLine(this, cellrun, cache.getDataItem(k));
                }
            }
        }
        for (int i = 0;i<mcount;i++){
            CellRun cellrun = getItem(i);
            if (cellrun.needsValues())
                cache.addRun(cellrun);
        }
        // Drops hidden lines so that positions in items match the drawn lines before the cache is
        // told about them.
        removeEmptyItems(false);
        if (cache.isRefreshRequired())
        {
            int count = getCount();
            for (int i = 0; i < count; i++)
            {
                cache.setItemAt(i, this, isRowArea() ? 1 : 2);
            }
        }
        // Constructed only for its side effects: ranking happens in the constructor.
        new ItemSorter(this);
        // The snapshot is taken after sorting, so previousItems holds the final order; items then
        // starts empty and itemList is cleared, so getCount returns 0 until the next build.
        previousList = new PivotLineSet();
        int count2 = getCount();
        for (int j = 0;j<count2;j++){
            previousList.add(getItem(j));
        }
        previousItems = items;
        items = new CellRunArray();
        itemList.clear();
        cache.finish();
    }
    
    /**
     * A field counts as inner only in the row area, when it is marked with mark kind 1 and, in a
     * grouped area, its getLegacyNewIndex() exceeds subtotalIndex.
     */
    protected boolean isInnerField(PivotField field){
        if (!isRowArea())
            return false;
        return field.isMarked() && isRowArea() && field.getMarkKind() == 1 && (!grouped || field.getLegacyNewIndex() > subtotalIndex);
    }

    // creates the line for the given values together with its total lines
    private CellRun buildLine(int extent, int last, CellArray data, boolean hidden, boolean belowCollapsed, boolean added, boolean full)
    {
        // nested is 1 when more than one entry other than the placeholder exists; only then are
        // subtotal, filled and nested lines made.
        int size = getSize();
        int nested = size - (grouped ? 1 : 0) > 1 ? 1 : 0;
        // A line below a collapsed value is created hidden.
        CellRun line = createLineAt((short)0, extent, hidden || belowCollapsed, added, data);
        // Child lines are built only once per line and never for hidden lines, so the many records
        // that map to one line add its subtotals only once.
        if (!hidden && !line.isBuilt())
        {
            line.markBuilt();
            CellArray buffer = colBuffer;
            // Outside full builds a nested area only gets the subtotal lines of its data fields.
            if (!full && nested != 0)
            {
                addDataSubtotals(last, data, size, line, buffer);
                return line;
            }
            // Position of the first collapsed value, or size when none is collapsed or the line is
            // not below a collapsed value.
            int firstCollapsed = findFirstCollapsed(data, belowCollapsed, size);
            boolean collapsed = false;
            // Walks the filled positions up to the deepest one, skipping the placeholder slot and
            // blanks.
            for (int i = 0; i <= last; i++)
            {
                if (i != subtotalIndex && !data.get(i).isBlank())
                {
                    int next = i + 1;
                    // The first field is position 0, or position 1 when the placeholder sits at
                    // position 0.
                    boolean isFirst = i == (subtotalIndex != 0 ? 0 : 1);
                    boolean isLast = i + 1 == size;
                    boolean atEnd = i == last;
                    PivotField field = (PivotField)getEntry(i);
                    PivotValue value = (PivotValue)data.get(i);
                    // The first collapsed value ends the line for subtotal purposes, as if it were
                    // the deepest position.
                    if (!collapsed && value.isCollapsed())
                        atEnd = true;
                    // The grand total line is attached at the first field.
                    if (isFirst)
                        addGrandTotalLine(data, size, line, buffer, next);
                    if (nested != 0)
                    {
                        boolean subtotals = false;
                        boolean filled = false;
                        boolean nestedAdded = false;
                        // The last field's subtotal keeps only this field's value and the
                        // placeholder, blanking every other position; the continue also skips the
                        // blank and outline lines for this position.
                        if (isLast && field.hasSubtotals())
                        {
                            if (!allowNesting)
                                continue;
                            subtotals = true;
                            buffer.copyFrom(data);
                            int k = size;
                            while (--k >= 0)
                            {
                                if (k != i && k != subtotalIndex)
                                    buffer.set(k, getEntry(k).getBlankItem());
                            }
                        }
                        else if ((isFirst && !atEnd || !atEnd) && !isInnerField(field) && !collapsed)
                        {
                            // Any position before the end that is neither inner nor below a
                            // collapse gets a subtotal line with default values after it.
                            filled = true;
                            fillTrailing(data, size, buffer, i);
                        }
                        else if ((atEnd && !collapsed && i == firstCollapsed || i > firstCollapsed && i < getSize() - (subtotalIndex != getSize() - 1 ? 2 : 1)) && belowCollapsed)
                        {
                            // Nested lines apply only below a collapse, at the first collapsed
                            // position when it ends the line, or between it and the last field;
                            // with four entries that bound is position 3 when the placeholder is
                            // last and position 2 otherwise.
                            nestedAdded = true;
                            buffer.copyFrom(data);
                            for (int k = i + 1; k < size; k++)
                            {
                                if (k != subtotalIndex)
                                    buffer.set(k, getEntry(k).getBlankItem());
                                else
                                    next = i + 1;
                            }
                        }
                        // Once a collapsed value is seen, every deeper position counts as
                        // collapsed.
                        if (!collapsed)
                            collapsed = value.isCollapsed();
                        if (!subtotals && !filled)
                        {
                            if (nestedAdded)
                            {
                                collapsed = true;
                                addNestedLine(line, buffer, firstCollapsed, i, next);
                            }
                        }
                        else
                            addSubtotalLines(line, buffer, next, field, subtotals);
                    }
                    // Row area only: a field that inserts blank lines adds one after its group.
                    if (!isLast && field.insertsBlankLine() && isRowArea())
                        addBlankLine(data, size, line, buffer, i, next);
                    // An expanded field in the row area adds an outline line that keeps values up
                    // to this position and blanks the rest; only inner fields attach it as a
                    // child.
                    if (!isLast && !collapsed && field.isExpanded() && isRowArea())
                    {
                        buffer.copyFrom(data);
                        for (int k = i + 1; k < size; k++)
                            buffer.set(k, getEntry(k).getBlankItem());
                        CellRun top = createLine((short)0, true, false, next, false, false, buffer);
                        if (isInnerField(field))
                            line.addChild(top);
                    }
                }
            }
            // A line that passed a collapsed value is marked collapsed.
            if (collapsed)
                line.setCollapsed(true);
            return line;
        }
        return line;
    }
    
    /**
     * Creates a kind 14 line with default values after the start position; the placeholder slot
     * takes the first item of the table's data field.
     */
    private void addBlankLine(CellArray data, int size, CellRun line, CellArray buffer, int start, int extent)
    {
        buffer.copyFrom(data);
        for (int k = start + 1; k < size; k++)
        {
            if (k != subtotalIndex)
                buffer.set(k, ((PivotField)getEntry(k)).getDefaultValue());
            else
                buffer.set(k, getTable().getDataField().getItem(0));
        }
        line.addChild(createLineAt((short)14, extent, false, false, buffer));
    }
    
    /**
     * The nested child's extent reaches at least past the placeholder slot, and only the child at
     * the first collapsed position is visible.
     */
    private void addNestedLine(CellRun line, CellArray buffer, int firstCollapsed, int level, int extent)
    {
        CellRun child = createSimpleLine((short)0, false, subtotalIndex < extent ? extent : subtotalIndex + 1, level != firstCollapsed, buffer);
        child.setNested(true);
        line.addChild(child);
    }
    
    /**
     * AUTOMATIC adds one kind 1 line and CUSTOM one line per enabled function among the eleven,
     * while any other mode adds none; realize is passed through to each line.
     */
    private void addSubtotalLines(CellRun line, CellArray buffer, int extent, PivotField field, boolean realize)
    {
        SubtotalOptions.Mode mode = field.getSubtotalMode();
        if (mode == SubtotalOptions.Mode.AUTOMATIC)
            line.addChild(createSimpleLine((short)1, realize, extent, false, buffer));
        else if (mode == SubtotalOptions.Mode.CUSTOM)
        {
            for (int f = 0; f < 11; f++)
            {
                if (field.hasFunction(f))
                    line.addChild(createSimpleLine(CellRun.kindForFunction(f), realize, extent, false, buffer));
            }
        }
    }
    
    /**
     * Copies data, then puts default values in every position after start except the placeholder
     * slot, which keeps its data item.
     */
    private void fillTrailing(CellArray data, int size, CellArray buffer, int start)
    {
        buffer.copyFrom(data);
        for (int k = start + 1; k < size; k++)
        {
            if (k != subtotalIndex)
                buffer.set(k, ((PivotField)getEntry(k)).getDefaultValue());
        }
    }
    
    /**
     * Every field position takes the field's value 0, or its blank value when that is missing; the
     * line is hidden when the table has no grand total on this axis.
     */
    private void addGrandTotalLine(CellArray data, int size, CellRun line, CellArray buffer, int extent)
    {
        buffer.copyFrom(data);
        int k = size;
        while (--k >= 0)
        {
            if (k != subtotalIndex)
            {
                PivotValue value = ((PivotField)getEntry(k)).findValue(0);
                if (value == null)
                    value = ((PivotField)getEntry(k)).getBlankValue();
                buffer.set(k, value);
            }
        }
        line.addChild(createLineAt((short)13, extent, (isRowArea() ? getTable().hasRowGrandTotal() ? 0 : 1 : getTable().hasColumnGrandTotal() ? 0 : 1) == 1, false, buffer));
    }
    
    /**
     * Returns the first collapsed position when the line lies below a collapse, or size when it
     * does not or none is found.
     */
    private int findFirstCollapsed(CellArray data, boolean belowCollapsed, int size)
    {
        if (belowCollapsed)
        {
            int i;
            for (i = 0; i < size; i++)
            {
                PivotDatum datum = data.get(i);
                if (!datum.isBlank() && datum instanceof PivotValue && ((PivotValue)datum).isCollapsed())
                    break;
            }
            return i;
        }
        return size;
    }
    
    /**
     * Adds one subtotal line for each data field that is not at the end, using the function of
     * that field's data item; each line keeps values up to the field and default values after it.
     */
    private void addDataSubtotals(int last, CellArray data, int size, CellRun line, CellArray buffer)
    {
        boolean collapsed = false;
        for (int i = 0; i <= last; i++)
        {
            if (i != subtotalIndex && !data.get(i).isBlank())
            {
                boolean isFirst = i == (subtotalIndex != 0 ? 0 : 1);
                boolean atEnd = i == last;
                PivotField field = (PivotField)getEntry(i);
                PivotValue value = (PivotValue)data.get(i);
                if (!collapsed && value.isCollapsed())
                    atEnd = true;
                if (field.isDataField() && (isFirst && !atEnd || !atEnd) && !collapsed)
                {
                    buffer.copyFrom(data);
                    for (int k = i + 1; k < size; k++)
                    {
                        if (k != subtotalIndex)
                            buffer.set(k, ((PivotField)getEntry(k)).getDefaultValue());
                    }
                    line.addChild(createSimpleLine(CellRun.kindForFunction(field.getDataItem().getSummary()), false, i + 1, false, buffer));
                }
            }
        }
    }
    
    /**
     * Turns one record into its line: the buffer takes the record's values up to the first
     * collapsed one, buildLine creates the line and its children, and only the line for the first
     * data item is returned.
     */
    protected CellRunArray collectResults(PivotTable.Entry entry, int cacheCount, boolean full)
    {
        resultItems.clear();
        int size = getSize();
        // An area with no entries and no data items yields no lines.
        if (size == 0 && cacheCount == 0)
            return resultItems;
        // The result is built in rowBuffer, which buildLine reads while it writes its children
        // into colBuffer.
        CellArray buffer = rowBuffer;
        int extent = 0;
        int last = -1;
        PivotCache.DataField dataField = null;
        boolean collapsed = false;
        boolean hidden = false;
        boolean belowCollapsed = false;
        // Example with entries field A, placeholder, field B and no collapse: extent becomes 1,
        // then 2 at the placeholder, then 3, and last ends at 2.
        for (int i = 0; i < size; i++)
        {
            PivotItem info = getEntry(i);
            // At the placeholder, extent is set to its position plus one, so positions blanked
            // before it still count toward the extent.
            if (info.isDataPlaceholder())
            {
                extent = i + 1;
                dataField = (PivotCache.DataField)info;
            }
            else
            {
                PivotField field = (PivotField)info;
                PivotFieldCache cache = field.getFieldCache();
                // Below a collapsed value the fields are blanked unless a sort index exists; then
                // their values are kept and the line is marked as below a collapse.
                if (collapsed && !hasSortIndex())
                    buffer.set(i, field.getBlankItem());
                else
                {
                    extent++;
                    last = i;
                    PivotValue value = field.getValueForCacheIndex(((CacheValue)entry.get(cache.getLegacyNewIndex())).getLegacyNewIndex());
                    buffer.set(i, value);
                    // A value that is both hidden and forced makes the whole line hidden.
                    if (value.isHidden() && value.isForced())
                        hidden = true;
                    if (collapsed)
                        belowCollapsed = true;
                    else
                        collapsed = value.isCollapsed();
                }
            }
        }
        // Without a placeholder the record makes exactly one line.
        if (dataField == null)
        {
            CellRun line = buildLine(extent, last, buffer, hidden, belowCollapsed, false, full);
            resultItems.add(line);
        }
        else
        {
            // A grouped record makes one line per data item, all entered in items, but only the
            // first data item's line is returned.
            int index = dataField.getLegacyNewIndex();
            int count = dataField.getItemCount();
            for (int i = 0; i < count; i++)
            {
                buffer.set(index, dataField.getItem(i));
                CellRun line = buildLine(extent, last, buffer, hidden, belowCollapsed, false, full);
                if (i == 0)
                    resultItems.add(line);
            }
        }
        return resultItems;
    }
    
    // sets the row levels and drops doubled blank lines
    private void compactItems()
    {
        // Levels come from leading cells that are the same object as in the line above; example: a
        // data line with cells X, Y, Z after X, Y, W gets level 2.
        int count = items.size();
        if (count == 0)
            return;
        boolean removed = false;
        CellRun previous = null;
        for (int i = 0; i < count; i++)
        {
            CellRun current = items.get(i);
            int level = 0;
            // Grand totals keep level 0, and two spanning lines in a row put the second at the
            // last position.
            compute: {
                if (previous != null)
                {
                    if (current.isGrandTotal())
                        break compute;
                    if (!current.isSpanning() || !previous.isSpanning())
                    {
                        // The second of two blank lines is nulled and skipped, so previous stays
                        // on the first blank line and a run of blanks collapses to one.
                        if (previous.isBlankLine() && current.isBlankLine())
                        {
                            items.set(i, null);
                            removed = true;
                            continue;
                        }
                        // Non-data lines leave their last cell out of the comparison.
                        int prevDepth = previous.getCellCount() - (previous.isDataLine() ? 0 : 1);
                        int depth = current.getCellCount() - (current.isDataLine() ? 0 : 1);
                        int common = prevDepth <= depth ? prevDepth : depth;
                        for (int k = 0; k < common && current.cellAt(k) == previous.cellAt(k); k++)
                            level++;
                        break compute;
                    }
                    level = getSize() - 1;
                }
            }
            previous = current;
            previous.setRow(level);
        }
        // Compacting removes the nulled slots while keeping the order.
        if (removed)
        {
            items.compact(0);
            count = items.size();
            removed = false;
        }
        // Steps back over hidden grand totals at the end, then drops one blank line found just
        // before them.
        int back = 1;
        CellRun tail = items.get(count - back);
        while (tail.isGrandTotal() && tail.isHidden() && back < count)
        {
            back++;
            tail = items.get(count - back);
        }
        if (tail != null && tail.isBlankLine())
        {
            items.set(count - back, null);
            removed = true;
        }
        if (removed)
            items.compact(0);
    }
    
    /**
     * Sorts and compacts the lines; when none are left and this axis shows a grand total, adds
     * grand total lines built from each field's value 0.
     */
    protected void updateFilterItems()
    {   
        items.sort();
        compactItems();
        PivotCache cache = getTable().getCache();
        if (getCount() == 0 && (isRowArea() ? getTable().hasRowGrandTotal() : getTable().hasColumnGrandTotal()))
        {
            int count = cache.getCount();
            CellArray buffer = colBuffer;
            // Without a placeholder one grand total line is made; a grouped area gets one per data
            // item with that item at the placeholder slot.
            if (!isGrouped())
            {
                int i = buffer.size();
                while (--i >= 0)
                {
                    PivotItem info = getEntry(i);
                    if (!info.isDataPlaceholder())
                        buffer.set(i, ((PivotField)info).getValueAt(0));
                }
                createLineAt((short)13, 0, false, false, buffer);
                return;
            }
            for (int j = 0; j < count; j++)
            {
                PivotDataItem item = cache.getDataItem(j);
                buffer.set(getSubtotalIndex(), item);
                int i = buffer.size();
                while (--i >= 0)
                {
                    PivotItem info = getEntry(i);
                    if (!info.isDataPlaceholder())
                        buffer.set(i, ((PivotField)info).getValueAt(0));
                }
                createLineAt((short)13, 0, false, false, buffer);
            }
        }
    }

   /**
    * With no lines the minimum is 12 for the row area and 5 for the column area; otherwise it is
    * the line count.
    */
   protected int getMinimumCount()
   {
       int n = getCount();
       if (n == 0)
           return isRowArea() ? 12 : 5;
       return n;
   }

    // get the number of line items
    protected int getCount()
    {
        // Counts every line in items, hidden ones included.
        return items.size();
    }
    
    /**
     * Counts the lines that are not hidden.
     */
    protected int countVisible()
    {
        int count = 0;
        int size = getCount();
        for (int i = 0; i < size; i++){
            if (!items.get(i).isHidden())
                count++;
        }
        return count;
    }
    
    protected CellRun getItem(int item)
    {
        return items.get(item);
    }
    
    // get the field value of given field and line
    protected PivotDatum getFieldValue(PivotItem field, int index)
    {
        // Returns the cell at the field's position within the given line.
        return getItem(index).cellAt(getPosition(field));
    }
    
    // returns false outside the area; throws if the cell cannot be changed
    @Override
    protected boolean canChangeRange(int top, int left, int bottom, int right) throws SheetException
    {
        // Only a single row or a single column can be edited; a larger block anywhere in the area
        // is rejected.
        if (!getRange().containsRange(top, left, bottom, right))
            return false;
        
        if (top != bottom && left != right)
            throw new SheetException("CannotChangeThisPart");
        
        // A header cell can be edited only when an entry is shown there.
        if (dataRange != null && dataRange.getRange().contains(top, left))
        {
            if (getCell(top, left) == null)
                throw new SheetException("CannotChangeThisPart");
        }
        else
        {
            // The offsets are taken as in getCell: the line from one axis, the position within the
            // line from the other.
            CellRange3 rng = totalRange.getRange();
            int adj = totalRange.isByColumn() ? left - rng.getFirstColumn() : top - rng.getFirstRow();
            int k = totalRange.isByColumn() ? top - rng.getFirstRow() : left - rng.getFirstColumn();
            CellRun cell = items.get(adj);
            // Blank and spanning lines cannot be edited, nor positions left of the line's level,
            // which repeat the line above; a line with level 2 rejects positions 0 and 1.
            if (cell.isBlankLine() || cell.isSpanning() || k < cell.getRow())
                throw new SheetException("CannotChangeThisPart");
            if (cell.cellAt(k).isBlank())
                throw new SheetException("CannotChangeThisPart");
            // On grand total and merged start lines only the last cell can be edited.
            if ((cell.isGrandTotal() || cell.isMergedStart()) && k != cell.getCellCount() - 1)
                throw new SheetException("CannotChangeThisPart");
        }
        
        return true;
    }
    
    // sets an item name
    @Override
    protected boolean setItemName(int row, int col, Formula formula) throws SheetException{
        // Only a plain name is accepted, and an empty one is rejected before any change is made.
        if (formula.isFormula())
            throw new SheetException("NoFormulasAllowed");
        
        PivotTable table = getTable();
        TextBuffer name = getTextBuffer();
        formula.getNameSource().getName(name, getTable().getNameContext());
        if (name.isEmpty())
            throw new SheetException("NoNullName");
        
        // A line cell renames what it shows: a data item, the grand total caption, a merged
        // field's caption, or a field value.
        CellRange3 rng = totalRange.getRange();
        if (rng.contains(row, col))
        {
            int adj = totalRange.isByColumn() ? col - rng.getFirstColumn() : row - rng.getFirstRow();
            int k = totalRange.isByColumn() ? row - rng.getFirstRow() : col - rng.getFirstColumn();
            CellRun cell = items.get(adj);
            PivotDatum datum = cell.cellAt(k);
            int index = getDataFieldIndex();
            // When another data item already has the name, found and the edited item's index are
            // passed to cache.setDataItem instead of renaming.
            if (index != -1 && k == index)
            {
                PivotDataItem item = (PivotDataItem)datum;
                PivotCache cache = table.getCache();
                int found = cache.indexOf(name);
                if (found == -1)
                    item.setName(name);
                else if (item != cache.getDataItem(found))
                    cache.setDataItem(found, cache.indexOfItem(item));
            }
            else if (cell.isGrandTotal())
                table.getContext().setName(name.toString());
            else if (cell.isMergedStart())
                ((PivotField)getCell(row, col)).setCaption(name.toString());
            else
            {
                PivotValue value = (PivotValue)datum;
                PivotField field = (PivotField)getCell(row, col);
                // When another value of the field already has the name, that value receives the
                // edited value's index through setPosition.
                int found = field.indexOf(name);
                if (found == -1)
                    value.setName(name);
                else
                {
                    PivotValue other = field.getValueAt(found);
                    if (value != other)
                        other.setPosition(field.indexOfValue((PivotDatum)value));
                }
            }
        }
        else if (dataRange != null)
        {
            // A header cell whose new name is a field's name moves that field to the cell's
            // position; the data field's caption moves the data field there, and any other name
            // renames the field shown.
            CellRange3 rng2 = dataRange.getRange();
            PivotField field = (PivotField)getCell(row, col);
            int k = dataRange.isByColumn() ? row - rng2.getFirstRow() : col - rng2.getFirstColumn();
            int index = table.indexOfField(name);
            if (index == -1)
            {
                PivotCache.DataField dataField = table.getDataField();
                // The data field can only be moved when it is in an area; otherwise an exception
                // is thrown.
                if (dataField.getValue().compare(getTable().getNameContext(), name, true) == 0)
                {
                    if (dataField.getArea() == null)
                        throw new SheetException("DataFieldNotAvailable");
                    moveItem(null, dataField, k);
                }
                else
                {
                    field.setName(name);
                }
            }
            else
            {
                PivotField k2 = table.getField(index);
                if (k2 != field)
                {
                    moveItem(null, k2, k);
                }
            }
        }
        
        return true;
    }
    
    // find the line that matches the given data item and field values
    protected int findMatchingItem(PivotDataItem d, PivotCellList otherkeys, PivotValueList othervalues)
    {
        // Created once and reused across calls; both are reset and sized to one slot per entry
        // below.
        if (cellBuffer == null)
            cellBuffer = new PivotCellList();
        if (valueBuffer == null)
            valueBuffer = new PivotValueList();
        
        cellBuffer.reset();
        valueBuffer.reset();
        
        // With a placeholder the data field fills its slot and the search covers at least up to
        // it.
        int parentIndex = getDataFieldIndex();
        boolean isDataItemAdded = parentIndex > -1;
        cellBuffer.setSize(getSize(), true);
        valueBuffer.setSize(getSize(), true);
        int size = 0;
        // Outline matching stays on only when there is no placeholder, at least one field is
        // given, and every given field is marked.
        boolean layout = true;
        if (isDataItemAdded)
        {
            cellBuffer.set(parentIndex, getTable().getDataField());
            layout = false;
            size = parentIndex + 1;
        }
        // Only fields placed in this area count; size becomes the deepest given position plus one.
        for(int i =0;i<otherkeys.size();i++){
            PivotField field = (PivotField)otherkeys.get(i);
            if (field.getArea() == this)
            {
                int index = getPosition(field);
                cellBuffer.set(index, field);
                valueBuffer.set(index, othervalues.get(i));
                if (index + 1 > size)
                    size = index + 1;
                if (!field.isMarked())
                    layout = false;
            }
        }
        if (size == 0)
            layout = false;
        int itemcount = getCount();
        int lastItem = -1;
        int lastHit = 0;
        int use = 0;
        // One flag per depth, so only the first outline match at each depth can become a tentative
        // hit.
        boolean[] flags = new boolean[getSize()];
        for(int i1 = 0;i1<getSize();i1++)
            flags[i1]=true;
        for(int i1 = 0;i1<itemcount;i1++){
            CellRun a = items.get(i1);
            // A full-depth match with exactly size cells; a second one resets the result to -1.
            boolean use1 = isLastGroup(a) && a.getCellCount() == size && a.matchesCell(d, valueBuffer, isDataItemAdded);
            // A match on a merged start line of type 1, or any outline line when outline matching
            // is on.
            boolean use3 = (a.isMergedStart() && a.getType() == 1 || layout) && (isDataItemAdded || size == a.getCellCount()) && a.matchesCell(d, valueBuffer, isDataItemAdded);
            // Grand totals, or data lines when the area has no entries, taken only while no other
            // hit is held.
            boolean use5 = isLeafItem(a) && (isDataItemAdded || size == 0) && (!isDataItemAdded || d == getTable().getCache().getDataItem(a.getKind())) && (lastHit == 0 || isDataItemAdded && lastHit != 0 && lastItem == -1) && (use == 0 || isDataItemAdded && use != 0 && lastItem == -1);
            if (use1){
                if (lastHit != 0)
                    lastItem = -1;
                else{
                    lastHit = 1;
                    lastItem = i1;
                }
            }
            else if (use3){
                if (lastHit != 0 && (!isDataItemAdded || lastHit == 0 || lastItem != -1))
                    flags[a.getCellCount() - 1] = false;
                else{
                    if (flags[a.getCellCount() - 1]){
                        if (lastItem == -1){
                            use = 1;    // tentative hit
                            lastItem = i1;
                            flags[a.getCellCount() - 1] = false;
                        }
                    }
                    else if (use != 0)
                        lastItem = -1;
                }
            }
            else if (use5)
                lastItem = i1;
        }
        // The index of the single matching line, or -1 when none matched or the match was not
        // unique.
        return lastItem;
    }
    
    /**
     * A data line is the last group when it covers every entry, or when its deepest field value is
     * collapsed, or that field is expanded and inner; in a grouped area the search steps back past
     * the placeholder slot and any blanks before it.
     */
    protected boolean isLastGroup(CellRun item){
        if (item.isDataLine() && getSize() != 0){
            if (item.getCellCount() == getSize())
                return true;
            int n = item.getCellCount() - 1;
            if (isGrouped() && getEntry(n).isDataPlaceholder())
                do
                    --n;
                while (item.cellAt(n).isBlank());
            if (((PivotValue)item.cellAt(n)).isCollapsed())
                return true;
            return ((PivotField)getEntry(n)).isExpanded() && isInnerField((PivotField)getEntry(n));
        }
        return false;
    }

    /**
     * A visible line is an indexed data line that is not excluded and ends at the last entry, ends
     * in a non-value, has no children, or ends in a collapsed value.
     */
    protected boolean isVisibleItem(CellRun run){
        int index = run.getCellCount() - 1;
        return run.isDataLine() && !run.isExcluded() && getSize() != 0 && run.getIndex() != -1 && (index == getSize() - 1 || !(run.cellAt(index) instanceof PivotValue) || !run.hasChildren() || ((PivotValue)run.cellAt(index)).isCollapsed());
    }
    
    /**
     * Same test as isVisibleItem, but an area with no entries or only the placeholder also counts.
     */
    protected boolean isExpandableItem(CellRun run){
        int index = run.getCellCount() - 1;
        return run.isDataLine() && !run.isExcluded() && run.getIndex() != -1 && (getSize() == 0 || getSize() == 1 && this.getEntry(0).isDataPlaceholder() || index == getSize() - 1 || !(run.cellAt(index) instanceof PivotValue) || !run.hasChildren() || ((PivotValue)run.cellAt(index)).isCollapsed());
    }
    
    /**
     * A collapsible line is a visible indexed data line that ends in a value, has children and is
     * not collapsed yet.
     */
    protected boolean isCollapsible(CellRun item){
        int index = item.getCellCount() - 1;
        return !item.isHidden() && item.isDataLine() && getSize() != 0 && item.getIndex() != -1 && item.cellAt(index) instanceof PivotValue && item.hasChildren() && !((PivotValue)item.cellAt(index)).isCollapsed();
    }
    
    /**
     * Grand totals are always leaves; data lines are leaves only in an area with no entries.
     */
    protected boolean isLeafItem(CellRun item){
        return item.isGrandTotal() || item.isDataLine() && getSize() == 0;
    }
    
    // finds the first collapsed value between start and end
    private int findIndexOfNested(CellArray buffer, int start, int end){
        // When nothing is collapsed it returns the buffer's size rather than end, so callers'
        // tests of position >= result fail.
        int size = buffer.size();
        for (int i = start; i < end; i++)
        {
            PivotDatum datum = buffer.get(i);
            if (!datum.isBlank() && datum instanceof PivotValue && ((PivotValue)datum).isCollapsed())
                return i;
        }
        return size;
    }
    
    /**
     * Depth-first walk over every combination of one value per field position; a placeholder
     * position passes straight to the next level and keeps the data item the caller set.
     */
    private void enumerateCombinations(PivotTable.Entry data, CellArray buffer, int level, boolean full)
    {
        Object o = null;
        if (getEntry(level).isDataPlaceholder())
        {
            if (level == getSize() - 1)
                collectResults(data, getTable().getCache().getCount(), full);
            else
                enumerateCombinations(data, buffer, level + 1, full);
        }
        else
        {
            PivotField field = (PivotField)getEntry(level);
            // Hidden, excluded and data-less values and values without a cache value are skipped,
            // and the filter is only asked when data items exist.
            for (int i = 0; i < field.getValueCount(); i++)
            {
                PivotValue value = ((PivotField)getEntry(level)).getValueAt(i);
                buffer.set(level, value);
                if (!value.isHidden() && !value.isExcluded() && !value.hasNoData() && value.getCacheValue() != null && (emptyData || filterHelper.matches(this, buffer, level)))
                {
                    // The record slot takes the value's cache value so collectResults reads this
                    // combination as if it were a record.
                    data.set(field.getFieldCache().getLegacyNewIndex(), value.getCacheValue());
                    if (level == getSize() - 1)
                        collectResults(data, getTable().getCache().getCount(), full);
                    else
                        enumerateCombinations(data, buffer, level + 1, full);
                }
            }
        }
    }
    
    /**
     * Adds the lines that combinations with values without data would show: first every filtered
     * combination when the opposite area has a sort index, then, for each data line, extra lines
     * for no-data values at each depth below it.
     */
    protected void rebuildCombinations(boolean full)
    {
        PivotCache cache = getTable().getCache();
        if (filterHelper == null)
            filterHelper = getTable().getDataSource().createFilter(getTable());
        
        CellArray buffer = new CellArray();
        buffer.setSize(getSize(), false);
        int[] positions = new int[getSize()];
        PivotFieldArea area = isRowArea() ? getTable().getColumnArea() : getTable().getRowArea();
        // With no data items the enumeration accepts every combination without the filter.
        this.emptyData = cache.getCount() == 0;
        if (isGrouped())
            buffer.set(getSubtotalIndex(), cache.getDataItem(0));
        if (area.sortIndex >= 0 && getSize() > 0)
        {
            PivotTable.Entry data = new PivotTable.Entry();
            data.setSize(getTable().getRowCount(), true);
            enumerateCombinations(data, buffer, 0, full);
            updateFilterItems();
        }
        int count = items.size();
        int n = cache.getCount();
        // parts[i] holds the values at position i that have no data but still get shown; size is
        // cut to the first pending field so deeper positions are never searched for collapses.
        PivotValueList[] parts = new PivotValueList[getSize()];
        int size = getSize();
        for (int i = 0; i < getSize(); i++)
        {
            parts[i] = new PivotValueList();
            if (!getEntry(i).isDataPlaceholder())
            {
                PivotField field = (PivotField)getEntry(i);
                if (i < size && field.isPending())
                    size = i;
                int c = field.getValueCount();
                for (int j = 0; j < c; j++)
                {   // values without data that still get shown
                    PivotValue vk = field.getValueAt(j);
                    if (vk.hasNoData() && (!vk.isHidden() || vk.isForced()))
                        parts[i].add(vk);
                }
            }
        }
        boolean started = false;
        int priorRow = -2;
        int start = -2;
        // Walks the data lines in order; start2 limits how far up each line adds values, and on
        // the first line it is -1 so values at position 0 are added too.
        for (int i = 0; i < count; i++)
        {
            CellRun item = items.get(i);
            if (item.isDataLine() && getSize() != 0 && !item.isBlankLine())
            {
                int start2 = started ? item.getRow() : -1;
                // When the line directly before was shallower, one more level up is covered.
                if (priorRow == i - 1 && start < item.getCellCount() - 1 && start2 > 0)
                    --start2;
                int level = item.getCellCount() - 1;
                // A line ending at the placeholder after blanks steps its level back to the
                // deepest filled position.
                if (getEntry(level).isDataPlaceholder() && level > 0 && item.cellAt(level - 1).isBlank())
                {
                    --level;
                    for (; level > 0 && item.cellAt(level - 1).isBlank(); --level) {}
                }
                started = true;
                priorRow = i;
                start = item.getCellCount() - 1;
                for (int j = level; j >= start2; j--)
                {
                    // For each no-data value at depth j+1, the buffer takes the line's cells up to
                    // j and that value.
                    if (j < getSize() - 1 && parts[j + 1].size() > 0)
                    {
                        for (int b2 = 0; b2 <= j; b2++)
                            buffer.set(b2, item.cellAt(b2));
                        for (int j2 = 0; j2 < parts[j + 1].size(); j2++)
                        {
                            buffer.set(j + 1, parts[j + 1].get(j2));
                            // When deeper positions remain, an odometer runs over them: k moves
                            // deeper after setting a value, moves back when a position is
                            // exhausted, and the walk ends when k returns to j+1.
                            if (j != getSize() - 2)
                            {
                                for (int k = 0; k < getSize(); k++)
                                    positions[k] = -1;
                                // walk all value combinations of the deeper fields
                                int k = j + 2;
                                while (k > j + 1)
                                {
                                    PivotItem info = this.getEntry(k);
                                    if (info.isDataPlaceholder())
                                    {
                                        // The placeholder position cycles through the n data
                                        // items.
                                        int position = ++positions[k];
                                        if (position < n)
                                        {
                                            buffer.set(k, getTable().getCache().getDataItem(position));
                                            if (k < getSize() - 1)
                                            {
                                                k++;
                                                positions[k] = -1;
                                                continue;
                                            }
                                            // A complete combination is checked against the filter
                                            // and built as an added line below a collapse when it
                                            // lies past the first collapsed value.
                                            int firstHidden = findIndexOfNested(buffer, size, k + 1);
                                            int cellCount = k;
                                            if (isGrouped() && getSubtotalIndex() == cellCount)
                                                --cellCount;
                                            if (n != 0 && !filterHelper.matches(this, buffer, cellCount))
                                                continue;
                                            buildLine(k + 1, cellCount, buffer, false, k >= firstHidden, true, full);
                                            continue;
                                        }
                                        positions[k] = -1;
                                        k--;
                                        continue;
                                    }
                                    PivotField field = (PivotField)info;
                                    // nextIndex gives the field's next position after the current
                                    // one, or -1 when none is left.
                                    int position = field.nextIndex(positions[k]);
                                    if (position == -1)
                                    {
                                        positions[k] = -1;
                                        k--;
                                        continue;
                                    }
                                    positions[k] = position;
                                    buffer.set(k, field.getValueAt(position));
                                    if (k < getSize() - 1)
                                    {
                                        k++;
                                        positions[k] = -1;
                                        continue;
                                    }
                                    int firstHidden = findIndexOfNested(buffer, size, k + 1);
                                    int cellCount = k;
                                    if (isGrouped() && getSubtotalIndex() == cellCount)
                                        --cellCount;
                                    if (n != 0 && !filterHelper.matches(this, buffer, cellCount))
                                        continue;
                                    buildLine(k + 1, cellCount, buffer, false, k >= firstHidden, true, full);
                                }
                            }
                            else
                            {
                                // When j+1 is the next-to-last position, the no-data value itself
                                // completes the combination.
                                int firstHidden = findIndexOfNested(buffer, size, j + 2);
                                int cellCount = j + 1;
                                if (isGrouped() && getSubtotalIndex() == cellCount)
                                    --cellCount;
                                if (n == 0 || filterHelper.matches(this, buffer, cellCount))
                                    buildLine(j + 2, cellCount, buffer, false, j + 1 >= firstHidden, true, full);
                            }
                        }
                    }
                }
            }
        }
        buffer.reset();
    }

    /**
     * Keeps the lines that are not hidden, and with all set also hidden grand totals, in their
     * order, then recomputes levels.
     */
    protected void removeEmptyItems(boolean all)
    {
        int count = getCount();
        int kept = 0;
        for (int i = 0; i < count; i++)
        {
            CellRun run = items.get(i);
            if (!run.isHidden() || all && run.isGrandTotal())
                items.set(kept++, run);
        }
        items.setSize(kept, false);
        compactItems();
    }
    
    // removes lines that contain a hidden value
    protected void removeHiddenItems()
    {
        // Runs only when rebuildItems found a hidden value in a flagged selection.
        if (!changed)
            return;
        int count = getCount();
        int kept = 0;
        for (int i = 0; i < count; i++)
        {
            CellRun run = items.get(i);
            boolean hidden = false;
            // Cells are checked until the first blank; data items are skipped and any hidden value
            // drops the line.
            for (int j = 0; j < run.getCellCount(); j++)
            {
                PivotDatum datum = run.cellAt(j);
                if (datum.isBlank())
                    break;
                if (!datum.isDataItem() && ((PivotValue)datum).isHidden())
                {
                    hidden = true;
                    break;
                }
            }
            if (!hidden)
                items.set(kept++, run);
        }
        items.setSize(kept, false);
        compactItems();
    }
    
    // adds the lines of fields that show items without data
    protected void expandItems(boolean full)
    {
        // Only entries that show empty items take part; without any the lines stay as they are.
        boolean any = false;
        boolean[] shown = new boolean[getSize()];
        for (int i = 0; i < getSize(); i++)
        {
            if (getEntry(i).showsEmptyItems())
            {
                shown[i] = true;
                any = true;
            }
        }
        if (!any)
            return;
        // positions[j] is the index of the last value used at depth j, or -1 before the first.
        int[] positions = new int[getSize()];
        for (int i = 0; i < getSize(); i++)
            positions[i] = -1;
        int count = getCount();
        boolean started = false;
        // Gaps between consecutive visible lines are filled; example with one field of values 0 to
        // 4 and lines for 1 and 3: values 0 and 2 are added while walking, and 4 after the loop.
        for (int i = 0; i < count; i++)
        {
            CellRun run = items.get(i);
            if (isVisibleItem(run))
            {
                if (started)
                {
                    int j;
                    for (j = 0; j < run.getCellCount(); j++)
                    {
                        PivotDatum datum = run.cellAt(j);
                        if (datum == null || datum.isBlank() || positions[j] < datum.getLegacyNewIndex())
                            break;
                    }
                    int k;
                    // Deeper positions left open by the previous line are run to their end before
                    // the new line's values are applied.
                    for (k = getSize() - 1; k > j; k--)
                    {
                        PivotItem info = getEntry(k);
                        if (positions[k] != -1 && info.showsEmptyItems())
                        {
                            // Data fields are not expanded; their position jumps past the last
                            // value.
                            if (!info.isDataPlaceholder() && ((PivotField)info).isDataField())
                                positions[k] = ((PivotField)info).getValueCount();
                            else
                            {
                                PivotField field = (PivotField)info;
                                while (++positions[k] < field.getValueCount())
                                    expandLevel(positions, k, full);
                            }
                        }
                    }
                    k++;
                    for (; k < getSize(); k++)
                        positions[k] = -1;
                }
                started = true;
                for (int j = 0; j < run.getCellCount(); j++)
                {
                    PivotItem info = getEntry(j);
                    if (positions[j] < run.cellAt(j).getLegacyNewIndex())
                    {
                        // Values skipped between the last position and the line's value are
                        // expanded one by one, then the position moves onto the line's value.
                        if (info.showsEmptyItems() && (info.isDataPlaceholder() || !((PivotField)info).isDataField()))
                        {
                            while (positions[j] + 1 < run.cellAt(j).getLegacyNewIndex())
                            {
                                positions[j]++;
                                expandLevel(positions, j, full);
                            }
                            positions[j]++;
                        }
                        else
                            positions[j] = run.cellAt(j).getLegacyNewIndex();
                        if (j < getSize() - 1)
                            positions[j + 1] = -1;
                    }
                }
            }
        }
        // After the last line each depth runs on to its last value or data item, then the list is
        // sorted and compacted again.
        for (int k = getSize() - 1; k >= 0; k--)
        {
            if (positions[k] != -1 && getEntry(k).showsEmptyItems())
            {
                PivotItem info = getEntry(k);
                int c = info.isDataPlaceholder() ? getTable().getCache().getCount() : ((PivotField)info).getValueCount();
                while (++positions[k] < c)
                    expandLevel(positions, k, full);
            }
        }
        updateFilterItems();
    }
    
    /**
     * Expands one position of the current combination: the value must be shown, deeper positions
     * are walked over all their values or data items unless this is the last position or the value
     * is collapsed, and a finished combination becomes a line.
     */
    private void expandLevel(int[] positions, int level, boolean full)
    {
        PivotValue value = null;
        if (!getEntry(level).isDataPlaceholder())
        {
            value = ((PivotField)getEntry(level)).getValueAt(positions[level]);
            if (value.isHidden() || value.hasNoData() || value.getCacheValue() == null)
                return;
        }
        if (level != getSize() - 1 && (value == null || !value.isCollapsed()))
        {
            if (getEntry(level + 1).isDataPlaceholder())
            {
                PivotCache cache = getTable().getCache();
                for (int i = 0; i < cache.getCount(); i++)
                {
                    positions[level + 1] = i;
                    expandLevel(positions, level + 1, full);
                }
            }
            else
            {
                PivotField field = (PivotField)getEntry(level + 1);
                for (int i = 0; i < field.getValueCount(); i++)
                {
                    positions[level + 1] = i;
                    expandLevel(positions, level + 1, full);
                }
            }
        }
        else
        {
            // The combination is written into rowBuffer from the positions array, data items for
            // placeholder slots and field values elsewhere.
            CellArray buffer = rowBuffer;
            for (int i = 0; i <= level; i++)
            {
                if (getEntry(i).isDataPlaceholder())
                    buffer.set(i, getTable().getCache().getDataItem(positions[i]));
                else
                    buffer.set(i, ((PivotField)getEntry(i)).getValueAt(positions[i]));
            }
            resultItems.clear();
            // When the placeholder lies deeper than level, the fields between are blanked and one
            // line is built per data item.
            if (isGrouped() && getSubtotalIndex() > level)
            {
                int index = getSubtotalIndex();
                for (int i = level + 1; i < index; i++)
                    buffer.set(i, getEntry(i).getBlankItem());
                for (int i = 0; i < getTable().getCache().getCount(); i++)
                {
                    buffer.set(index, getTable().getCache().getDataItem(i));
                    buildLine(index + 1, level, buffer, false, false, false, full);
                }
            }
            else
                buildLine(level + 1, level, buffer, false, false, false, full);
        }
    }
    
    protected void flushItems()
    {
        items.flush();
    }
    
    /**
     * Adds item total lines for the last entry when it is a field with item totals, except when
     * the area has just two entries and the first is the placeholder.
     */
    protected void addGrandTotals()
    {
        int size = getSize();
        if (size >= 2)
        {
            PivotItem info = getEntry(size - 1);
            if (!info.isDataPlaceholder() && (size != 2 || !getEntry(0).isDataPlaceholder()))
            {
                PivotField field = (PivotField)info;
                // Every earlier position except the placeholder is blanked, the last takes each
                // shown value, and one realized line is made per enabled function among the
                // eleven, once per data item when grouped.
                if (field.hasItemTotals())
                {
                    CellArray buffer = colBuffer;
                    int i = size - 1;
                    while (--i >= 0)
                    {
                        if (i != subtotalIndex)
                            buffer.set(i, getEntry(i).getBlankItem());
                    }
                    PivotCache cache = getTable().getCache();
                    int count = cache.getCount();
                    for (int j = 0; j < field.getValueCount(); j++)
                    {
                        PivotValue value = field.getValueAt(j);
                        if (!value.isHidden() && !value.isExcluded() && value.showsTotals())
                        {
                            for (int f = 0; f < 11; f++)
                            {
                                buffer.set(size - 1, value);
                                if (field.hasFunction(f))
                                {
                                    if (isGrouped())
                                    {
                                        for (int k = 0; k < count; k++)
                                        {
                                            buffer.set(getSubtotalIndex(), cache.getDataItem(k));
                                            createSimpleLine(CellRun.kindForFunction(f), true, size, false, buffer);
                                        }
                                    }
                                    else
                                        createSimpleLine(CellRun.kindForFunction(f), true, size, false, buffer);
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Replaces each destination entry with the running maximum of the entries at data lines seen
     * so far; entries at non-data lines keep their own value. Example: lines data, data, other,
     * data with 3, 5, 0, 2 become 5, 5, 0, 5.
     */
    protected void fillIndexes(int[] destination){
        int subSize = 0;
        int size = 0;
        // Only the first min(length, line count) lines are read; entries past the last line are
        // filled with the final maximum.
        int size3 = destination.length <= this.getCount() ? destination.length : this.getCount();
        for (int i2 = 0; i2 < size3; i2 = i2 + 1) {
            CellRun e = items.get(i2);
            if (e.isDataLine()) {
                if (destination[i2] > size) {
                    size = destination[i2];
                }
            } else {
                if (subSize < i2) {
                    do {
                        destination[subSize] = size;
                    } while (++subSize < i2);
                }
                subSize = i2 + 1;
            }
        }
        if (subSize < destination.length) {
            do {
                destination[subSize] = size;
            } while (++subSize < destination.length);
        }
    }
    
    public void addItem(PivotItem field){
        try {
            insertItem(field);
        } catch (SheetException e) {
            ;
        }
    }

    /**
     * Adds a line of the given kind with index 0 and a blank cell for every entry; like createItem
     * it is not entered in itemList.
     */
    public CellRun createItemFrom(int flags){
        CellRun item = createItem(0, (short)flags, 0);
        for (int i = 0;i<getSize();i++){
            item.addCell(getEntry(i).getBlankItem());
        }
        return item;
    }
    
    /**
     * Attaches every current line to this area.
     */
    void updateItemIndexesAll(){
        for (int i = 0;i<getCount();i++){
            getItem(i).attachTo(this);
        }
    }
    
    public int getItemCount(){
        return getCount();
    }

    /**
     * Does all its work in the constructor: it aggregates a value per line, then, for each data
     * field position, sorts each group by value, hides lines past the field's limit and finally
     * removes the hidden lines from the owner.
     */
    public static class ItemSorter extends SortableList
    {
        private PivotFieldArea owner;
        private CellRun[] items;
        /**
         * One aggregated value per line for lines whose deepest field is a data field, 0
         * otherwise; entries are looked up by each line's legacy index.
         */
        private double[] values;
        /**
         * Position currently being ranked; compare and hideDuplicates read it.
         */
        private int level;
        /**
         * Switches compare between value order and creation order.
         */
        private boolean ranked;
        SortHelper comparisonHelper = new SortHelper();

        /**
         * Flushes the owner's lines first, then asks the cache to aggregate each line by its
         * index, the data item's source field and its summary function.
         */
        private void computeValues()
        {
            owner.flushItems();
            int size = owner.getCount();
            values = new double[size];
            PivotCache cache = owner.getTable().getCache();
            for (int i = 0; i < size; i++)
            {
                int index = getDepth(owner.getItem(i));
                PivotField field = (PivotField)owner.getEntry(index);
                if (field.isDataField())
                {
                    PivotDataItem di = field.getDataItem();
                    values[i] = cache.aggregate(owner.getItem(i).getIndex(), 0, di.getSourceField().getFieldCache().getLegacyNewIndex(), di.getSummary(), field.getDataIndex());
                }
            }
        }
        
        /**
         * For each position that holds a data field, collects the lines of each group, sorts them
         * by value, hides values past the field's limit, restores creation order and hides the
         * owner's lines that no kept line covers.
         */
        private void assignRanks()
        {
            int size = owner.getCount();
            for (level = 0; level < owner.getSize(); level++)
            {  
                if (owner.getEntry(level).isDataPlaceholder())
                    continue;
                PivotField field = (PivotField)owner.getEntry(level);
                if (!field.isDataField())
                    continue;
                int i = 0;
                int j = -1;
                ranking:
                while (true)
                {
                    CellRun item;
                    int end;
                    try
                    {
                        while (true)
                        {
                            if (i >= size)
                            {
                                field.setRanked(false);
                                break ranking;
                            }
                            item = owner.getItem(i);
                            // A group starts at the first unhidden line deep enough for this
                            // level; lines deeper than level, and merged starts at level, are
                            // passed over so only one line per value is added.
                            if (getDepth(item) >= level && !item.isHidden())
                            {
                                reset();
                                // collect the lines of this group
                                end = i;
                                do
                                {
                                    while (end < size - 1 && (owner.getItem(end + 1).getRow() > level || owner.getItem(end + 1).getRow() == level && owner.getItem(end + 1).isMergedStart()))
                                        end++;
                                    add(owner.getItem(end));
                                }
                                while (++end < size && owner.getItem(end).getRow() >= level);
                                end--;
                                // The field is marked ranked while its groups are sorted; running
                                // out of lines, or an exception while collecting, clears the mark
                                // and leaves this level.
                                ranked = true;
                                field.setRanked(true);
                                sort(false);
                                break;
                            }
                            i++;
                        }
                    }
                    catch (Exception ex)
                    {
                        field.setRanked(false);
                        break;
                    }
                    // Lines repeating the previous value at level are hidden; once the field's max
                    // depth of values is reached, only ties with the last kept value stay. Example
                    // with max 2 and values 9, 7, 7, 5: the last line is hidden.
                    double last = Double.NaN;
                    int fieldCount = size();
                    int level2 = 0;
                    for (int k = 0; k < fieldCount; k++)
                    {
                        if (k > 0 && getItem(k - 1).cellAt(level) == getItem(k).cellAt(level))
                            getItem(k).setHidden(true);
                        else if (level2++ >= field.getMaxDepth() && values[getItem(k).getLegacyNewIndex()] != last)
                            getItem(k).setHidden(true); 
                        else
                            last = values[getItem(k).getLegacyNewIndex()];
                    }
                    // Removes the hidden lines, then sorts back into creation order so
                    // hideDuplicates can walk the kept lines alongside the owner's.
                    compact(0);
                    ranked = false;
                    sort(false);
                    hideDuplicates(i, end);
                    i = end + 1;
                }
            }
            owner.removeEmptyItems(true);
        }
        
        /**
         * Walks the owner's lines first to last against the kept lines in order: a line whose
         * leading values up to level are the same objects as the current kept line stays, a merged
         * start ending at level is hidden, lines before any match are hidden, and a non-match
         * after a match moves to the next kept line and checks the same line again.
         */
        protected void hideDuplicates(int first, int last)
        {
            int index = 0;
            CellRun last2 = getItem(index);
            boolean matched = false;
            for (int i = first; i <= last; i++)
            {
                CellRun b = owner.getItem(i);
                if (!b.isHidden())
                {
                    int length = Integer.MIN_VALUE;
                    if (last2 != null)
                    {
                        for (length = 0; length <= level && last2.cellAt(length) instanceof PivotValue && last2.cellAt(length) == b.cellAt(length); length++) {}
                    }
                    if (length > level)
                    {
                        if (b.isMergedStart() && b.getCellCount() - 1 == level)
                            b.setHidden(true);
                        matched = true;
                    }
                    else if (!matched)
                        b.setHidden(true);
                    else
                    {
                        index++;
                        if (index < size())
                            last2 = getItem(index);
                        else
                            last2 = null;
                        i--;
                        matched = false;
                    }
                }
            }
        }
        
        /**
         * The depth of a line is its last position, except in a grouped area when the line ends at
         * the placeholder: then it steps back to the deepest filled position before it.
         */
        protected int getDepth(CellRun item)
        {
            if (owner.isGrouped())
            {
                if (item.getCellCount() - 1 == owner.getSubtotalIndex())
                {
                    int a = owner.getSubtotalIndex();
                    do
                    {
                        --a;
                    }
                    while (item.cellAt(a).isBlank());
                    return a;
                }
                return item.getCellCount() - 1;
            }
            return item.getCellCount() - 1;
        }
        
        /**
         * Moves the lines that are neither null nor hidden down from newsize onward, keeping their
         * order, and shrinks the list to them.
         */
        @Override
        public void compact(int newsize)
        {
            int index = newsize;
            int size = size();
            for (int i = newsize; i < size; i++)
            {
                CellRun r = items[i];
                items[i] = null;
                if (r != null && !r.isHidden())
                    items[index++] = r;
            }
            setSize(index, false);
        }
        
        /**
         * Keeps a typed alias of the backing array so getItem and compact can read it directly;
         * the alias follows every array change made through setArray.
         */
        @Override
        protected void setArray(Object[] arr)
        {
            super.setArray(arr);
            items = (CellRun[])arr;
        }
        
        protected CellRun getItem(int index)
        {
            return items[index];
        }
        
        /**
         * In value order, equal values fall back to the index of the value at level; otherwise
         * lines follow their legacy index, and neither branch ever returns 0.
         */
        @Override
        protected int compare(Const ck1, Const ck2, CompareContext args)
        {
            CellRun item1 = (CellRun)ck1;
            CellRun item2 = (CellRun)ck2;
            if (ranked)
            {
                if (values[item1.getLegacyNewIndex()] > values[item2.getLegacyNewIndex()])
                    return 1;
                else if (values[item1.getLegacyNewIndex()] < values[item2.getLegacyNewIndex()])
                    return -1;
                else {
                    return ((PivotValue)item1.cellAt(level)).getLegacyNewIndex() <= ((PivotValue)item2.cellAt(level)).getLegacyNewIndex()?-1:1;
                }
            }
            return item1.getLegacyNewIndex() <= item2.getLegacyNewIndex()?-1:1;
        }
        
        /**
         * Sorting and ranking run immediately, so constructing the sorter reorders and filters the
         * owner's lines.
         */
        public ItemSorter(PivotFieldArea area)
        {
            super(CellRun.class);
            owner = area;
            computeValues();
            assignRanks();
        }
    }
    
}
