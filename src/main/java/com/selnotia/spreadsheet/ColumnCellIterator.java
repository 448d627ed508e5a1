package com.selnotia.spreadsheet;

/**
 * Walks the cells of a block of a sheet column by column, and each column from top to bottom.
 */
class ColumnCellIterator extends RowCellIterator
{
    ColumnCellIterator(SheetDrawing sheet, CellRange3 range)
    {
        super(sheet, range);
    }

    @Override
    boolean start()
    {
        if (!super.start())
            return false;
        sortByColumn();
        restart();
        return advance();
    }
}
