package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.util.IndexedList;
import com.selnotia.util.Mutable;

/**
 * List of the distinct cell formats of a workbook. The entry stored at
 * index 15 is kept in the default cell.
 */
public class CellArrayList extends IndexedList {
	
	Sheet2 book;
	CellFormat defaultCell;
	CellFormat[] cells;
	
	CellArrayList(Sheet2 b) {
		super(CellFormat.class);
		book = b;
		defaultCell = new CellFormat();
	}
	
	@Override
	protected void setArray(Object[] objects) {
		super.setArray(objects);
		// Keeps a typed alias of the backing array so getCell avoids casts. It must follow every
		// array swap.
		cells = (CellFormat[])objects;	
	}
	
	// CONSTRUCTION
	
	@Override
	protected Mutable createCopy(CopyContext r) {
		BookCopyContext context = (BookCopyContext) r;
		// A partial or whole copy out of this book binds the new list to the target book.
		// Otherwise the list stays on this book.
		return new CellArrayList((context.isPartial() || context.isWhole()) && book == context.getSourceBookModel() ?
			context.getTargetBookModel() : book);
	}

	@Override
	protected void copyFrom(Const obj, CopyContext context, boolean lazy) {
		super.copyFrom(obj, context, lazy);
		if (lazy) {
			CellArrayList other = (CellArrayList)obj;
			// A lazy copy points defaultCell at the entry with the same index as the source
			// default, if that index exists here.
			int cellIndex = other.indexOf(other.defaultCell);
			if (cellIndex >= 0 && cellIndex < size()) {
				defaultCell = (CellFormat)get(cellIndex);
			}
		}
	}
	
	// DEFAULT CELL ACCESS
	
	final CellFormat getDefaultCell() {
		return defaultCell;
	}
	
	/**
	 * Sets a single cell in the array. For index 15 the cell is copied into
	 * the default cell, which is then stored instead.
	 * 
	 * @param index the index to alter.
	 * @param cell the cell to assign.
	 */
	public void setCell(int index, CellFormat cell) {
		setCellWithQuery(index, cell, book.getCopyContext());
    }
    
    public void setCellWithQuery(int index, CellFormat cell, CopyContext query) {
		// Index 15 keeps the defaultCell instance, and the new values are copied into it. If the
		// copy throws, the default cell is restored and the error is passed on.
		if (index == 15) {
			CellFormat backup = (CellFormat)defaultCell.clone(query);
            try {
                defaultCell.copy(cell, query);
				cell = defaultCell;
			} catch (Throwable failure) {
				defaultCell.copy(backup, query);
				throw failure;
			}
		}
		super.set(index, cell);
    }

    @Override
    public int add(Object cell) {
		// When size is 15 the added entry lands at index 15, so it is routed through defaultCell
		// as in setCellWithQuery.
		if (size() == 15) {
			CellFormat backup = (CellFormat)defaultCell.clone(book.getCopyContext());
			try {
				defaultCell.copy((Const)cell, book.getCopyContext());
				cell = defaultCell;
			} catch (Throwable failure) {
				defaultCell.copy(backup, book.getCopyContext());
				throw failure;
			}
		}
		return super.add(cell);
    }

	// CELL ACCESS

    /**
     * Gets the cell at a certain index, best used for internal code when the
     * index is guaranteed to be always valid.
     * 
     * @param index the index to lookup.
     * @return the cell at the index.
     */
	final CellFormat getCell(int index) {
		return cells[index];
	}
	
	/**
	 * Gets the cell at a certain index; indices with bit 0x8000 set return
	 * the cell at index 0.
	 * 
	 * @param index the index to lookup.
	 * @return the cell at the index.
	 */
	final CellFormat getCellSafe(int index) {
		// Example: 0x8003 reads index 0, while 3 reads index 3.
		return cells[(index & 0x8000) == 0 ? index : 0];
	}
	
	/**
	 * Gets the cloned cell that has the specified format.
	 * 
	 * @param format the original format to clone.
	 * @param value the format parameter to set.
	 * @return the cloned format.
	 */
	final CellFormat getVariant(CellFormat format, boolean value) {
		if (format.format == value) { // check if we actually need to alter the cell
			return format;
		}
		// One cached variant is enough: format.format already differs from value, and a boolean
		// has only one other value.
		CellFormat variant = format.booleanVariant;
		if (variant == null) {
			CellFormat newCell = (CellFormat)format.clone(book.getCopyContext());
			newCell.format = value;
			// Interning makes equal variants share one instance.
			variant = format.booleanVariant = (CellFormat)intern(newCell);
		}
		return variant;
	}
	
	/**
	 * Gets the cloned cell that is not shared.
	 * 
	 * @param format the original format to clone.
	 * @return the unshared format.
	 */
	final CellFormat getNonShared(CellFormat format) {
		if (!format.shared) { // check if we actually need to nonshare this
			return format;
		}
		CellFormat variant = format.unsharedVariant;
		if (variant == null) {
			CellFormat newCell = (CellFormat)format.clone(book.getCopyContext());
			newCell.shared = false;
			variant = format.unsharedVariant = (CellFormat)intern(newCell);
		}
		return variant;
	}
	
	// BACKING ARRAY MANAGEMENT
	
	@Override
	public void removeFrom(int from) {
		super.removeFrom(from);
        int total = q_size();
        //clear the cached variants of every remaining cell
        while (total-- > 0) {
            CellFormat cell = cells[total];
            cell.unsharedVariant = null;
            cell.booleanVariant = null;
        }
	}

	private int q_size() {
		return size();
	}
}
