/*
 * Holds list-style sheet content: growable cells addressed by index, plus title, first and footer
 * cells and nested row and count lists. Reads and writes go through findCell, which maps an item
 * type and index to one of the fixed cells or to a cell grown on demand. Each access is bracketed
 * by beginEdit and endEdit. Writes prepare the bound layout stream and then invalidate.
 * copyContent duplicates every list and cell through CopyUtil, while label and modified are copied
 * by reference.
 */
package com.selnotia.ss;

import com.selnotia.util.BookException;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * List-style sheet content. getType returns 1, so DataSheet treats it as list data rather than cell
 * data.
 */
public class SheetRecords extends AbstractSheetItem
{

    /**
     * cells starts empty and grows on demand through ensureSize. titleCell, firstCell and
     * footerCell each start as a fresh CellValue.
     */
    SheetRecords(DataSheet sheet)
    {
        super(sheet);
        cells = new com.selnotia.util.ArrayStrategy(com.selnotia.util.CellValue.class);
        sizes = new com.selnotia.util.ArrayStrategy(com.selnotia.util.ArrayStrategy.class);
        lists = new com.selnotia.util.ArrayStrategy(com.selnotia.util.ArrayStrategy.class);
        counts = new com.selnotia.util.ArrayStrategy(com.selnotia.util.ArrayStrategy.class);
        titleCell = new com.selnotia.util.CellValue();
        firstCell = new com.selnotia.util.CellValue();
        footerCell = new com.selnotia.util.CellValue();
        label = null;
    }

    protected SheetRecords(SheetRecords source, com.selnotia.util.CopyInfo copyContext)
    {
        super(source, copyContext);
    }

    @Override
    public Mutable newCopy(com.selnotia.util.CopyInfo copyContext)
    {
        return new SheetRecords(this, copyContext);
    }

    @Override
    public void copyContent(Const source, com.selnotia.util.CopyInfo copyContext)
    {
        SheetRecords sourceRecords = (SheetRecords)source;
        // The base content is copied before the lists and cells, which are duplicated per copy
        // context so the copy does not share them with the source.
        super.copyContent(source, copyContext);
        cells = (com.selnotia.util.ArrayStrategy)CopyUtil.duplicate(sourceRecords.cells, copyContext);
        sizes = (com.selnotia.util.ArrayStrategy)CopyUtil.duplicate(sourceRecords.sizes, copyContext);
        lists = (com.selnotia.util.ArrayStrategy)CopyUtil.duplicate(sourceRecords.lists, copyContext);
        counts = (com.selnotia.util.ArrayStrategy)CopyUtil.duplicate(sourceRecords.counts, copyContext);
        titleCell = (com.selnotia.util.CellValue)CopyUtil.duplicate(sourceRecords.titleCell, copyContext);
        firstCell = (com.selnotia.util.CellValue)CopyUtil.duplicate(sourceRecords.firstCell, copyContext);
        footerCell = (com.selnotia.util.CellValue)CopyUtil.duplicate(sourceRecords.footerCell, copyContext);
        label = sourceRecords.label;
        modified = sourceRecords.modified;
    }

    @Override
    public String getTextAt(short itemType, int index)
        throws DataException
    {
        // The try/finally makes endEdit run even when findCell throws DataException for a bad
        // index.
        beginEdit();
        try
        {
            com.selnotia.util.TextBuffer target = new com.selnotia.util.TextBuffer();
            com.selnotia.util.CellValue cell = findCell(itemType, index);
            cell.writeText(target, getEnv());
            String cellText = target.toString();
            return cellText;
        }
        finally
        {
            endEdit();
        }
    }

    @Override
    public String getName()
    {
        beginEdit();
        com.selnotia.util.TextBuffer target = new com.selnotia.util.TextBuffer();
        titleCell.writeText(target, getEnv());
        String sheetTitle = target.toString();
        endEdit();
        return sheetTitle;
    }

    @Override
    public short getType()
    {
        return 1;
    }

    @Override
    public void setValueAt(short itemType, int index, String value)
        throws DataException
    {
        beginEdit();
        try
        {
            // The cell is looked up before prepareCell, so a bad index throws before the layout
            // stream is touched.
            com.selnotia.util.CellValue cell = findCell(itemType, index);
            prepareCell(itemType, index);
            cell.setString(value);
            invalidate();
        }
        finally
        {
            endEdit();
        }
    }

    @Override
    public void clearValue()
        throws com.selnotia.util.CellException
    {
		// Clearing is posted to the data table as a message instead of being applied to the cells
		// here.
		getDataTable().post(0x60100);
    }

    @Override
    public void setValue(String value)
    {
        beginEdit();
        titleCell.setString(value);
        invalidate();
        endEdit();
    }

    @Override
    public void fillValue(com.selnotia.util.ArrayStrategy target)
    {
        // Rows are read from sizes; the same cell objects are placed into target, not copies.
        int rowCount = sizes.size();
        setArrayOfArrays(target, com.selnotia.util.CellValue.class, rowCount);
        for(int row = 0; row < rowCount; row++)
        {
            com.selnotia.util.ArrayStrategy targetRow = (com.selnotia.util.ArrayStrategy)target.get(row);
            com.selnotia.util.ArrayStrategy sourceRow = (com.selnotia.util.ArrayStrategy)sizes.get(row);
            int colCount = sourceRow.size();
            targetRow.setSize(colCount, true);
            for(int col = 0; col < colCount; col++)
                targetRow.set(col, sourceRow.get(col));

        }

    }

    public com.selnotia.util.CellValue getCellAt(short itemType, int index)
    {
        // Type 0 gives the footer cell and type 2 gives null. Any other type grows cells to reach
        // index, so it never fails on a large index.
        switch(itemType)
        {
        default:
            return getOrCreateCellAt(index);

        case 0: // '\0'
            return footerCell;

        case 2: // '\002'
            return null;
        }
    }

    public com.selnotia.util.CellValue getItem(int version, int id, int index)
    {
        // The lookup uses only version and id.
        return (com.selnotia.util.CellValue)getCountList(version).get(id);
    }

    public int getRowCount(int version)
    {
        return getCountList(version).size();
    }

    public int getGroupCount()
    {
        return counts.size();
    }

    public com.selnotia.util.CellValue getOrCreateCell(int colIndex)
    {
        // An empty slot gets a new cell seeded with the column default, but it is not stored, so
        // each such call returns a fresh object.
        com.selnotia.util.CellValue cell = (com.selnotia.util.CellValue)getRowList(0).get(colIndex);
        if(cell == null)
        {
            cell = new com.selnotia.util.CellValue();
            cell.setDefault(getDataTable().getDefault(colIndex));
        }
        return cell;
    }

    public com.selnotia.util.CellValue getTitleCell()
    {
        return titleCell;
    }

    public void clear()
    {
    }

    public boolean isModified()
    {
        return modified;
    }

    @Override
    void onDeselect()
    {
    }

    com.selnotia.util.CellValue findCell(short itemType, int index)
        throws DataException
    {
        // Cases fall through. Type 0 index 0 gives firstCell, type 2 index 0 gives footerCell, and
        // type 0 or 2 with another index goes to the range check of type 1. For example, type 0
        // index 3 with a layout count of 5 returns cell 3, index 5 throws, and any unknown type
        // throws BAD_INDEX.
        switch(itemType)
        {
        default:
            break;

        case 0: // '\0'
            if(index == 0)
                return firstCell;
            // fall through

        case 2: // '\002'
            if(index == 0)
                return footerCell;
            // fall through

        case 1: // '\001'
            if(index >= 0 && index < getLayout().getCount())
                return getOrCreateCellAt(index);
            else
                break;
        }
        throw new DataException(DataException.BAD_INDEX);
    }

    void prepareCell(short itemType, int index)
    {
        com.selnotia.layout.LayoutEntry cell = getLayout().getEntry(itemType, index);
        // Only a bound entry whose owner is not locked has its stream uncached and switched to
        // mode 2.
        if(cell.isBound() && !cell.owner.isLocked())
        {
            com.selnotia.border.RecordStream buffer = cell.owner.stream;
            buffer.setCached(false);
            buffer.setMode(2);
        }
    }

    com.selnotia.util.ArrayStrategy getCountList(int version)
    {
        return (com.selnotia.util.ArrayStrategy)counts.get(version);
    }

    com.selnotia.util.ArrayStrategy getRowList(int version)
    {
        return (com.selnotia.util.ArrayStrategy)lists.get(version);
    }

    com.selnotia.util.CellValue getOrCreateCellAt(int index)
    {
        // ensureSize takes a size, so index 4 on a list of 2 asks for 5 slots.
        if(index >= cells.size())
            ensureSize(index + 1);
        return (com.selnotia.util.CellValue)cells.get(index);
    }

    void ensureSize(int index)
    {
        // The list is resized, and slots from the old size up to the new one get fresh cells, so a
        // 2-slot list grown to 5 fills slots 2, 3 and 4.
        int currentSize = cells.size();
        if(currentSize != index)
        {
            cells.setSize(index, true);
            for(int i = currentSize; i < index; i++)
                cells.set(i, new com.selnotia.util.CellValue());

        }
    }

    private com.selnotia.util.ArrayStrategy cells;
    private com.selnotia.util.CellValue titleCell;
    private com.selnotia.util.CellValue firstCell;
    private com.selnotia.util.CellValue footerCell;
    private com.selnotia.util.ArrayStrategy sizes;
    private com.selnotia.util.ArrayStrategy lists;
    private com.selnotia.util.ArrayStrategy counts;
    String label;
    public boolean modified;
}
