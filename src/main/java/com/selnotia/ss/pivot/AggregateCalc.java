/*
 * Builds and fills a block-sparse grid of running aggregates for a pivot table, then turns them
 * into sortable or displayed values. initCells or initSingle must run first: they walk the data
 * fields, calculated-field references and axis subtotals to give each cache field a bitmask of
 * needed slot kinds, and computeSlots turns those masks into numbered slots with the lookup tables
 * cellSlots, cellRowIndex and cellColIndex. Each grid cell owns slotCount doubles, NaN until
 * written; accumulate folds source records into a cell, mergeBlock combines partial cells, and
 * statValue and writeStat read results back out. Slot kind 6 serves as both sum of squares and
 * error marker, where a negative value holds a negated error code. propagate and evaluateRange
 * evaluate calculated fields and items through the workbook's RecalcEngine and cache each result
 * in the same slots, so later calls return it directly.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.SelectionList;
import com.selnotia.ss.layout.BlankValue;
import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.ss.layout.IntValue;
import com.selnotia.ss.layout.NumberValue;
import java.util.Arrays;

import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.util.BitIterator;
import com.selnotia.util.NoValueException;

public class AggregateCalc {
	// slot flag combinations
	private static final int[] flagBits = new int[]{
		0, 67, 65, 2, 97, 100, 104, 112, 32, 97, 97, 97, 97,
	};
	// slot flags needed by each data field function
	private static final int[] flagBitsExtra = new int[]{
		65, 2, 97, 100, 104, 112, 32, 97, 97, 97, 97,
	};
	// slots a data field function reads its result from
	private static final int[] bitMasks = new int[]{
		1, 2, 33, 4, 8, 16, 32, 97, 97, 97, 97,
	};
	// slot holding the primary value of each data field function
	private static final int[] legacyIndexMap = new int[]{
		0, 1, 6, 2, 3, 4, 5, 6, 6, 6, 6,
	};

	/**
	 * Block pointers in row-major order: block (br, bc) sits at br * blockCols + bc, and each
	 * entry stays null until cellBlock allocates it.
	 */
	private double[][] cells;

	// cells per block (blockWidth x blockHeight) and size of the block grid (blockRows x blockCols)
	private int blockWidth, blockHeight, blockRows, blockCols;
	private PivotTable2 workbook;
	/**
	 * For each slot number, these give the cache field that owns it and its slot kind 0..6; they
	 * are sized cellCount * 7 because a field has at most seven kinds.
	 */
	private int[] cellRowIndex, cellColIndex;
	/**
	 * cellSlots[field][kind] is the slot number within a grid cell, or -1 when that field has no
	 * slot of that kind.
	 */
	private int[][] cellSlots;
	/**
	 * Union of the bitMasks of the functions in use; initCells starts it at 2.
	 */
	private int usedMask;
	/**
	 * Per cache field, the slot kind holding its primary value. It is null when the cache has no
	 * chains, and 0 for fields that no data field uses.
	 */
	private int[] dependencyIndex;
	/**
	 * True for cache fields placed on a row or column axis (or on the target axis), on a page
	 * list, or reached by a calculated reference on one of those; null when the cache has no named
	 * fields.
	 */
	private boolean[] flaggedCells;
	/**
	 * Count of used fields that are not flagged, raised to at least 1; markRangeDeps and
	 * markCellDeps scale seeded item values by it.
	 */
	private int nonBlankCount;
	/**
	 * Number of doubles per grid cell and length of the meaningful part of cellRowIndex and
	 * cellColIndex.
	 */
	private int slotCount;
	/**
	 * One instance that evaluateRange fills and returns on every call, so a caller must read it
	 * before the next call overwrites it.
	 */
	private com.selnotia.util.CellValue resultBuffer;
	/**
	 * True when initCells received an axis. The field scan is then limited to that axis, subtotal
	 * slots are not added, and blocks are 8192 rows tall.
	 */
	private boolean hasTarget;

	protected AggregateCalc(PivotTable2 workbook)
	{
		this.workbook = workbook;
		resultBuffer = new com.selnotia.util.CellValue();
	}

	/**
	 * For example, bitMasks[2] is 33, so hasFlag(2) is true only when usedMask holds both 1 and
	 * 32.
	 */
	protected boolean hasFlag(int flag) {
		return (usedMask & bitMasks[flag]) == bitMasks[flag];
	}
	/**
	 * When there are no data fields, this returns right after resetting the grid, so block sizes
	 * and slot tables keep whatever they held before.
	 */
	protected void initCells(PivotFieldAxis table) throws NoValueException
	{
		hasTarget = table != null;
		// Starts with 512 by 2 block pointers; ensureCapacity doubles either side when a cell
		// beyond them is requested.
		blockRows = 0x200;
		blockCols = 2;
		cells = new double[blockRows * blockCols][];
		ItemRangeCalc rangeCalc = workbook.getDataFields();
		int dataFieldCount = rangeCalc.itemCount();
		if (dataFieldCount == 0) return;
		WorkbookSheet sheet = workbook.getPivotCache();
		// One bitmask of needed slot kinds per cache field, filled below and consumed by
		// computeSlots.
		int[] cellFlags = new int[sheet.getCellCount()]; 
		boolean[] usedField = null;
		// Starting at 2 makes hasFlag(1) true from the outset, since bitMasks[1] is 2.
		usedMask = 2;
		// Per-field flags and used markers exist only when the cache has named fields; later code
		// checks flaggedCells for null before using them.
		if (sheet.getNamedCount() > 0)
		{
			flaggedCells = new boolean[sheet.getCellCount()]; 
			usedField = new boolean[sheet.getCellCount()]; 
		}
		else
		{
			flaggedCells = null;
		}
		// With chains present, each cache field that is some data field's record gets the primary
		// slot kind of that data field's function.
		if (sheet.getChainCount() > 0)
		{
			dependencyIndex = new int[sheet.getCellCount()]; 
			for (int k = 0; k < sheet.getCellCount(); ++k)
			{
				int dataFieldIndex = rangeCalc.indexOfRecord(workbook.getField(k));
				if (dataFieldIndex >= 0)
					dependencyIndex[k] = legacyIndexMap[rangeCalc.getItemAt(dataFieldIndex).getType()];
			}
		}
		else
		{
			dependencyIndex = null;
		}
		// Every data field's source is marked first, so the axis scan below only adds subtotal
		// slots on top of these flags.
		for (int k = 0; k < dataFieldCount; ++k)
		{
			PivotDataField dataField = rangeCalc.getItemAt(k);
			markReferences(rangeCalc.getItemAt(k).getSource2().getPivotCache(), dataField.getType(), cellFlags, usedField);
		}
		// Axis fields (any axis without a target, only the target axis with one) and page-list
		// fields are flagged; axis fields may also add subtotal slots.
		for (int k = 0, cellCount = sheet.getCellCount(); k < cellCount; ++k)
		{
			ArRecord nameField = workbook.getField(k);
			PivotFieldBase parser = nameField.getParent();
			if (parser instanceof PivotFieldAxis && (!hasTarget || parser == table))
			{
				// the innermost field is skipped when it stands alone or an outer field is ordered
				boolean hasSoleField = parser.getField(parser.getFieldCount() - 1) == nameField ||
									   (parser.getFieldCount() >= 2 && parser.getFieldIndex() == parser.getFieldCount() - 1 && parser.getField(parser.getFieldCount() - 2) == nameField);
				if (hasSoleField)
				{
					// A field that stands alone, or one of two fields whose getFieldIndex is not
					// -1, is always skipped; otherwise only the fields before the last two are
					// checked for ordering.
					boolean hasIntegerCategory = parser.getFieldCount() == 1 || (parser.getFieldCount() == 2 && parser.getFieldIndex() != -1);
					if (hasIntegerCategory)
						continue;
					boolean hasOrderedField = false;
					for (int fieldIndex = 0; fieldIndex < parser.getFieldCount() - 2; ++fieldIndex)
					{
						PivotNodeBase field = parser.getField(fieldIndex);
						if (!field.isVirtual() && ((ArRecord)field).isOrdered())
						{
							hasOrderedField = true;
							break;
						}
					}
					if (hasOrderedField)
						continue;
				}

				// The flag is set on the axis field's own cache index, which evaluateRange later
				// uses to skip references that point at axis fields.
				if (flaggedCells != null) flaggedCells[nameField.getPivotCache().getLegacyNewIndex()] = true;
				// Subtotal slots are added only for a whole-table pass; a single-axis target
				// leaves cellFlags as markReferences set them.
				if (!hasTarget)
				{
					PivotFieldModel.TotalsMode mode = nameField.getTotalsMode();
					// With no subtotals, every non-fixed data source still receives flagBits[1].
					if (mode == PivotFieldModel.TotalsMode.none) {
						for (int m = 0; m < dataFieldCount; ++m)
						{
							PivotDataField dataField = rangeCalc.getItemAt(m);
							FieldValue fieldRef = dataField.getSource2().getPivotCache();
							if (!fieldRef.getFixed())
								cellFlags[fieldRef.getLegacyNewIndex()] |= flagBits[1];
						}
					}
					else
					if (mode == PivotFieldModel.TotalsMode.custom)
					{
						// Each custom subtotal n that is set adds flagBitsExtra[n] to every
						// non-fixed data source.
						for (int m = 0; m < dataFieldCount; ++m)
						{
							PivotDataField dataField = rangeCalc.getItemAt(m);
							FieldValue fieldRef = dataField.getSource2().getPivotCache();
							if (fieldRef.getFixed()) continue;
							// 11 matches the length of flagBitsExtra and bitMasks, one entry per
							// data function.
							for (int n = 0; n < 11; ++n)
							if (nameField.hasSubtotal(n)) {
								cellFlags[fieldRef.getLegacyNewIndex()] |= flagBitsExtra[n];
								// usedMask gains the subtotal's mask only when this is the last
								// field on an axis with more than one field and getFieldIndex is
								// not -1.
								if (nameField == parser.getField(parser.getFieldCount() - 1) && parser.getFieldCount() != 1 && parser.getFieldIndex() != -1)
									usedMask |= bitMasks[n];
							}
						}
					}
				}
			}
			else
			if (parser instanceof PageFieldList) {
				if (flaggedCells != null) flaggedCells[nameField.getPivotCache().getLegacyNewIndex()] = true;
			}
		}
		// Runs after both loops because computeSlots reads the final usedField and flaggedCells
		// and assigns every slot number at once.
		computeSlots(cellFlags, usedField);
		// With a target, one block spans 8192 rows and slotCount columns; without one, blocks are
		// square.
		if (hasTarget)
		{
			blockWidth = 0x2000;
			blockHeight = slotCount;
		}
		else
		{
			// Halves from 128 until blockWidth² × slotCount ≤ 132000: with 10 slots, 128 gives
			// 163840, too many, so 64 is used (40960).
			blockWidth = 0x80;
			while (blockWidth * blockWidth * slotCount > 11 * 12000) blockWidth >>= 1; // limit the number of values per block

			blockHeight = blockWidth;
		}
	}
	/**
	 * Turns per-field bitmasks into consecutive slot numbers; it must run before any grid block is
	 * allocated, because blocks are sized by slotCount.
	 */
	private void computeSlots(int[] cellFlags, boolean[] usedField) {

		WorkbookSheet sheet = workbook.getPivotCache();
		int cellCount = sheet.getCellCount();

		nonBlankCount = 0;
		// A used field with no flags still gets 0x41. nonBlankCount counts used fields not
		// flagged, which can happen only when flaggedCells exists.
		for (int k = 0; k < cellCount; ++k)
			if (usedField != null && usedField[k])
			{
				if (cellFlags[k] == 0) cellFlags[k] |= 0x41;
				if (flaggedCells != null && !flaggedCells[k])
					++nonBlankCount;
			}
		
		// Kept at least 1, so the seeding in markRangeDeps and markCellDeps never multiplies item
		// values by zero.
		if (nonBlankCount <= 0) nonBlankCount = 1;

		// Room for the worst case of seven slots per field.
		cellRowIndex = new int[cellCount * 7];
		cellColIndex = new int[cellCount * 7];
		cellSlots = new int[cellCount][];
		slotCount = 0;
		// -1 marks an absent kind; slotOf and the readers return or index with it as is.
		for (int k = 0; k < cellCount; ++k)
		{
			cellSlots[k] = new int[7];
			for (int n = 0; n < 7; ++n)
				cellSlots[k][n] = -1;
		}

		// Slot numbers run field by field: a field whose flags have two bits set, following fields
		// that took 3 slots, gets slots 3 and 4, and cellRowIndex holds its index for both.
		for (int k = 0; k < cellCount; ++k)
		for (BitIterator iter = new BitIterator(cellFlags[k]); iter.hasNext();)
		{
			int bit = iter.nextBit();
			cellRowIndex[slotCount] = k;
			cellColIndex[slotCount] = bit - 1;
			cellSlots[k][bit - 1] = slotCount++;
		}
	}

	/**
	 * Adds the slot kinds needed to compute `type` over valueField; for a calculated (fixed) field
	 * this walks every field its formula reaches, depth first.
	 */
	private void markReferences(FieldValue valueField, int type, int[] cellFlags, boolean[] usedField) throws NoValueException
	{
		WorkbookSheet sheet = workbook.getPivotCache();

		int fieldIndex = valueField.getLegacyNewIndex();
		if (valueField.getFixed())
		{
			// walk the calculated field references with an explicit stack
			int[] indexStack = new int[sheet.getNamedCount()];
			int[] callStack = new int[sheet.getNamedCount()];
			FieldValue field = valueField;
			// The root calculated field gets exactly 65, replacing any earlier bits.
			cellFlags[fieldIndex] = 65;
			int stackPtr = 0;
			indexStack[stackPtr] = field.getLegacyNewIndex();
			callStack[stackPtr] = 0;
			do {
				PivotItemCollection.SharedFormulaBuilder parser = ((CalcField)field).getCalcFormula();
				if (parser.getRefCount() > 0)
				for (int k = callStack[stackPtr]; k < parser.getRefCount(); ++k)
				{
					SeriesRef seriesRef = parser.getRef(k);
					if (seriesRef.isMissing()) continue;
					valueField = seriesRef.getSeriesRef();
					fieldIndex = valueField.getLegacyNewIndex();
					usedField[fieldIndex] = true;
					cellFlags[fieldIndex] |= 0x41;
	    			if (valueField.getFixed())
	    			{
	    				int newIndex = valueField.getLegacyNewIndex();
	    				// A reference to a calculated field whose index is already in a lower
	    				// frame throws BadFormula instead of recursing without end.
	    				for (int m = 0; m < stackPtr; ++m)
	    				if (newIndex == indexStack[m])
	    				{
	    					throw new NoValueException("BadFormula");
	    				}
	    				// A push saves resume position k+1 in the current frame, then advances
	    				// stackPtr twice; the loop condition's post-decrement takes one back, so
	    				// the next pass runs the new frame from reference 0.
	    				callStack[stackPtr] = k + 1;
	    				++stackPtr;
	    				indexStack[stackPtr] = newIndex;
	    				callStack[stackPtr] = 0;
	    				++stackPtr;
	    				break;
	    			}
	    			else
	    			{
	    				// A plain referenced field is flagged when it lives on an axis or page
	    				// list.
	    				PivotFieldBase parser2 = workbook.getField(fieldIndex).getParent();
	 				if (parser2 instanceof PivotFieldAxis || parser2 instanceof PageFieldList)
	 				if (flaggedCells != null)
		 				flaggedCells[fieldIndex] = true;
		    	}
				}
			// When a frame ends without pushing, the loop condition pops it and the frame below
			// resumes at its saved callStack position; after frame 0 ends, the decrement leaves
			// the loop.
			if (stackPtr > 0)
			{
				field = sheet.cellAt(indexStack[stackPtr - 1]);
			}
			} while (stackPtr-- > 0);
		}
		else
		{
			// A plain source needs only the kinds of its own function.
			usedMask |= bitMasks[type];
			cellFlags[fieldIndex] |= flagBitsExtra[type];
			if (usedField != null) usedField[fieldIndex] = true;
		}
	}

	/**
	 * Sets up the grid for one field and one function, with blocks of 8192 rows by one column.
	 */
	protected void initSingle(FieldValue fieldRef, int type) throws NoValueException
	{
		blockRows = 0x200;
		blockCols = 2;
		cells = new double[blockRows * blockCols][];

		WorkbookSheet sheet = workbook.getPivotCache();
		slotCount = 0;
		int[] cellFlags = new int[sheet.getCellCount()]; 
		boolean[] usedField = null;
		flaggedCells = null;
		// Used and flag markers are needed only to follow a calculated field's references.
		if (fieldRef.getFixed())
		{
			flaggedCells = new boolean[sheet.getCellCount()];
			usedField = new boolean[sheet.getCellCount()]; 
		}
		markReferences(fieldRef, type, cellFlags, usedField);
		computeSlots(cellFlags, usedField);
		blockWidth = 0x2000;
		blockHeight = 1;
	}

	/**
	 * Grows the block-pointer grid by doubling until the block holding (rowIndex, colIndex) fits:
	 * with blockWidth 128, row 70000 is in block row 546, so 512 rows become 1024.
	 */
	private final void ensureCapacity(int rowIndex, int colIndex)
	{
		int newBlockRows = rowIndex / blockWidth, newBlockCols = colIndex / blockHeight;
		boolean needRows = newBlockRows >= blockRows;
		boolean needCols = newBlockCols >= blockCols;

		if (needRows || needCols)
		{
			int newRows = blockRows, newCols = blockCols;

			if (needRows)
			while (newBlockRows >= newRows) newRows *= 2;

			if (needCols)
			while (newBlockCols >= newCols) newCols *= 2;

			double[][] newCells = new double[newRows * newCols][];

			// Each old entry keeps its block row and column: with blockCols going from 2 to 4, old
			// index 3 (row 1, col 1) moves to 1 * 4 + 1 = 5.
			for (int rowOffset = 0, rowGap = newCols / blockCols, maxRows = blockRows * blockCols; rowOffset < maxRows; ++rowOffset)
				newCells[rowOffset / blockCols * newCols + rowOffset % blockCols] = cells[rowOffset];

			clearGrid();
			resizeGrid(newCells, newRows, newCols);

			blockRows = newRows;
			blockCols = newCols;
			cells = newCells;
		}
	}

	protected void clearGrid() {
		resizeGrid(cells, blockRows, blockCols);
	}

	private void resizeGrid(double[][] cells, int blockRows, int blockCols)
	{
	}

	/**
	 * Uses its blockCols parameter, which every caller passes as the field value: row 300 and
	 * column 5 with blocks of 128 by 128 and blockCols 2 give 2 * 2 + 0 = 4.
	 */
	private int cellIndex(int rowIndex, int colIndex, int blockRows, int blockCols) {
		int newBlockRows = rowIndex / blockWidth, newBlockCols = colIndex / blockHeight;

		return newBlockRows * blockCols + newBlockCols;
	}
	/**
	 * Allocates a block on first touch and fills it with NaN, the value that every reader treats
	 * as nothing accumulated.
	 */
	private double[] cellBlock(double[][] cells, int rowIndex, int colIndex, int blockRows, int blockCols) {
		int index = cellIndex(rowIndex, colIndex, blockRows, blockCols);
		
		if (cells[index] == null)
		{
			cells[index] = new double[blockWidth * blockHeight * slotCount];
			Arrays.fill(cells[index], Double.NaN);
		}
		return cells[index];
	}
	/**
	 * Resizing moves block references, not their contents, so an array returned earlier stays the
	 * live storage for its cells.
	 */
	protected double[] getBlock(int rowIndex, int colIndex)
	{
		ensureCapacity(rowIndex, colIndex);
		return cellBlock(cells, rowIndex, colIndex, blockRows, blockCols);
	}

	/**
	 * With blocks of 64 by 64 and 5 slots, cell (130, 3) sits at (2 * 64 + 3) * 5 = 655 in its
	 * block.
	 */
	protected int offsetOf(int rowIndex, int colIndex) {
		int newBlockRows = rowIndex % blockWidth, newBlockCols = colIndex % blockHeight;

		return (newBlockRows * blockHeight + newBlockCols) * slotCount;
	}
	protected int slotOf(int itemIndex, short type) {
		return cellSlots[itemIndex][type];
	}


	/**
	 * Folds record number `type` of each slot's source field into the cell at (rowIndex,
	 * colIndex); each slot updates only the statistic its kind names.
	 */
	protected void accumulate(int rowIndex, int colIndex, int type)
	{
		double[] numbers = getBlock(rowIndex, colIndex);
		int cellOffset = offsetOf(rowIndex, colIndex);
		WorkbookSheet sheet = workbook.getPivotCache();
		for (int m = 0; m < slotCount; ++m)
		{
			FieldValue fieldSource = sheet.cellAt(cellRowIndex[m]);
			// Calculated fields have no records of their own; propagate and evaluateRange fill
			// their slots.
			if (fieldSource.getFixed()) continue;
			int funcIndex = cellColIndex[m];
			double oldNum = numbers[cellOffset + m];
			CellValue field = fieldSource.getItemAt(type);
			switch(funcIndex)
			{
				case 0: // SUM
					// The first non-blank value starts the slot: a number stores itself, another
					// non-error value stores 0, a blank leaves NaN, and an IntValue leaves the
					// switch to record its error.
					if (Double.isNaN(oldNum))
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] = field.getValue();
						else
						if (field instanceof IntValue)
							break;
						else
						if (!(field instanceof BlankValue))
							numbers[cellOffset + m] = 0;
					}
					else
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] += field.getValue();
						else
						if (field instanceof IntValue)
							break;
					}
					continue;
				case 1: // COUNT
					// Every non-blank value counts here, errors included.
					if (Double.isNaN(oldNum))
					{
						if (field instanceof BlankValue)
							continue;
						numbers[cellOffset + m] = 1;
					}
					else
					{
						if (field instanceof BlankValue)
							continue;
						numbers[cellOffset + m] += 1;
					}
					continue;
				case 2: // MAX
					if (Double.isNaN(oldNum))
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] = field.getValue();
						else
						if (field instanceof IntValue)
							break;
						else
						if (!(field instanceof BlankValue))
							numbers[cellOffset + m] = 0;
					}
					else
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula) {
							double otherNum = field.getValue();
							// A MAX of exactly 0 while the field's COUNT NUMS slot reads 0 came
							// only from non-numeric values, so the number replaces it even when
							// smaller.
							if (oldNum < otherNum || (oldNum == 0 && numbers[cellOffset + slotOf(cellRowIndex[m], (short)5)] == 0)) { numbers[cellOffset + m] = otherNum; }
						}
						else
						if (field instanceof IntValue)
							break;
					}
					continue;
					
				case 3: // MIN
					if (Double.isNaN(oldNum))
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] = field.getValue();
						else
						if (field instanceof IntValue)
							break;
						else
						if (!(field instanceof BlankValue))
							numbers[cellOffset + m] = 0;
					}
					else
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula) {
							// The same rule as MAX: a 0 from non-numeric values is replaced by the
							// number rather than compared with it.
							if (oldNum > field.getValue() || (oldNum == 0 && numbers[cellOffset + slotOf(cellRowIndex[m], (short)5)] == 0)) { numbers[cellOffset + m] = field.getValue(); }
						}
						else
						if (field instanceof IntValue)
							break;
					}
					continue;
					
				case 4: // PRODUCT
					if (Double.isNaN(oldNum))
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] = field.getValue();
						else
						if (field instanceof IntValue)
							break;
						else
						if (!(field instanceof BlankValue))
							numbers[cellOffset + m] = 0;
					}
					else
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula) {
						// A product of 0 while COUNT NUMS reads 0 is the placeholder from a
						// non-numeric value, so the number replaces it instead of being multiplied
						// into it.
						if (oldNum != 0 || numbers[cellOffset + slotOf(cellRowIndex[m], (short)5)] != 0.0)
							numbers[cellOffset + m] *= field.getValue();
						else
							numbers[cellOffset + m] = field.getValue();
						}
						else
						if (field instanceof IntValue)
							break;
					}
					continue;
				case 5: // COUNT NUMS
					if (Double.isNaN(oldNum))
					{
						// Non-numeric, non-blank values, errors included, set 0 so the slot is no
						// longer NaN; only numbers increment it.
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] = 1;
						else
						if (!(field instanceof BlankValue))
							numbers[cellOffset + m] = 0;
					}
					else
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
							numbers[cellOffset + m] += 1;
					}
					continue;
				case 6: // SUM OF SQUARES
					if (Double.isNaN(oldNum))
					{
						if (field instanceof NumberValue || field instanceof ColumnFormula)
						{
							double value = field.getValue();
							numbers[cellOffset + m] = value * value;
						}
						else
						if (field instanceof IntValue)
							break;
						else
						if (!(field instanceof BlankValue))
							numbers[cellOffset + m] = 0;
					}
					else
					{
						// A negative value here is a recorded error, so further squares are not
						// added.
						if (oldNum < 0)
							continue;
						if (field instanceof NumberValue || field instanceof ColumnFormula)
						{
							double value = field.getValue();
							numbers[cellOffset + m] += value * value;
						}
						else
						if (field instanceof IntValue)
							break;
					}
					continue;
				default:
					break;
			}
			// an error value stores its negated code in the error slot
			int m1 = slotOf(cellRowIndex[m], (short)6);
			double dataNum1 = numbers[cellOffset + m1];
			// Only the first error is kept: the slot is written only while it is NaN or
			// non-negative, so error code 7 stores -7 and later errors leave it alone.
			if (Double.isNaN(dataNum1) || dataNum1 >= 0) numbers[cellOffset + m1] = -((IntValue)field).getErrorCode();
		}
	}

	/**
	 * Folds the slots of one source cell into one destination cell; NaN in either side means
	 * empty, and calculated fields are skipped.
	 */
	protected void mergeBlock(double[] dest, int destOffset, double[] src, int srcOffset) {
		WorkbookSheet sheet = workbook.getPivotCache();
		for (int m = 0; m < slotCount; ++m)
		{
			FieldValue fieldSource = sheet.cellAt(cellRowIndex[m]);
			if (fieldSource.getFixed()) continue;
			int funcIndex = cellColIndex[m];
			double oldNum = dest[destOffset + m];
			double newNum = src[srcOffset + m];
			switch(funcIndex)
			{
				case 0: // SUM
				case 1: // COUNT
				case 5: // COUNT NUMS
					// Counts and sums add; an empty source leaves the destination unchanged, and
					// an empty destination takes the source.
					if (Double.isNaN(oldNum))
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] = newNum;
					}
					else
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] += newNum;
					}
					continue;
				case 2: // MAX
					if (Double.isNaN(oldNum))
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] = newNum;
					}
					else
					{
						if (!Double.isNaN(newNum) && oldNum < newNum) { dest[destOffset + m] = newNum; }
					}
					continue;
				case 3: // MIN
					if (Double.isNaN(oldNum))
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] = newNum;
					}
					else
					{
						if (!Double.isNaN(newNum) && oldNum > newNum) { dest[destOffset + m] = newNum; }
					}
					continue;
				case 4: // PRODUCT
					if (Double.isNaN(oldNum))
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] = newNum;
					}
					else
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] *= newNum;
					}
					continue;
				case 6: // SUM OF SQUARES
					if (Double.isNaN(oldNum))
					{
						if (!Double.isNaN(newNum))
							dest[destOffset + m] = newNum;
					}
					else
					{
						// An error already in the destination stays; a negative source (an error)
						// replaces a non-error sum of squares.
						if (oldNum < 0) continue;
						if (!Double.isNaN(newNum))
						{
							if (newNum < 0)
								dest[destOffset + m] = newNum;
							else
								dest[destOffset + m] += newNum;
						}
					}
					continue;
				default:
					break;
			}
		}
	}

	// missing values give the extreme value, errors a value just inside it
	protected double statValue(int rowSlot, int colSlot, int cellIndex, int type, boolean isCellMin)
	{
		// Function numbers follow writeStat (0 SUM through 10 VARP). isCellMin makes a missing
		// value +MAX_VALUE, otherwise -MAX_VALUE.
		double[] numbers = getBlock(rowSlot, colSlot);
		int cellOffset = offsetOf(rowSlot, colSlot);
		int typeIndex;
		// Maps a data function to the slot kind read for it; AVERAGE, STDEV, VAR and SUM all use
		// the sum slot, kind 0.
		switch (type)
		{
			case 1: // COUNT
				typeIndex = cellSlots[cellIndex][1];
				break;
			case 3: // MAX
				typeIndex = cellSlots[cellIndex][2];
				break;
			case 4: // MIN
				typeIndex = cellSlots[cellIndex][3];
				break;
			case 5: // PRODUCT
				typeIndex = cellSlots[cellIndex][4];
				break;
			case 6: // COUNT NUMS
				typeIndex = cellSlots[cellIndex][5];
				break;
			default:
				typeIndex = cellSlots[cellIndex][0];
				break;
		}
		// Both names refer to kind 6, because that slot is the error marker and the sum of squares
		// at once.
		int mask = cellSlots[cellIndex][6];
		int numMask = cellSlots[cellIndex][5];
		int sumsqMask = cellSlots[cellIndex][6];
		double e0 = isCellMin ? Double.MAX_VALUE : -Double.MAX_VALUE;
		switch (type)
		{
			case 0:
			case 3:
			case 4:
			case 5:
				if (Double.isNaN(numbers[cellOffset + mask]))
					return e0;
				if (numbers[cellOffset + mask] < 0)
					return 0.999999999999999 * e0;
				break;
			// COUNT and COUNT NUMS check only their own slot for emptiness and ignore the error
			// marker.
			case 1:
			case 6:
				if (Double.isNaN(numbers[cellOffset + typeIndex]))
					return e0;
				break;
			case 2: // AVERAGE
				if (Double.isNaN(numbers[cellOffset + mask]))
					return e0;
				if (numbers[cellOffset + mask] < 0)
					return 0.999999999999999 * e0;
				return numbers[cellOffset + typeIndex] / numbers[cellOffset + numMask];
			// Values 2 and 4 give n 2, sum 6 and sum of squares 20, so (20 * 2 - 36) / (2 * 1) = 2
			// and the result is sqrt 2; n ≤ 1 gets the error rank.
			case 7: // STDEV
				if (Double.isNaN(numbers[cellOffset + mask]))
					return e0;
				if (!(numbers[cellOffset + mask] < 0) && !(numbers[cellOffset + numMask] <= 1))
					return Math.sqrt((numbers[cellOffset + sumsqMask] * numbers[cellOffset + numMask] - numbers[cellOffset + typeIndex] * numbers[cellOffset + typeIndex])
							/ (numbers[cellOffset + numMask] * (numbers[cellOffset + numMask] - 1)));
				return 0.999999999999999 * e0;
			// The same values 2 and 4 give (40 - 36) / (2 * 2) = 1, so the result is 1.
			case 8: // STDEVP
				if (Double.isNaN(numbers[cellOffset + mask]))
					return e0;
				if (numbers[cellOffset + mask] < 0)
					return 0.999999999999999 * e0;
				return Math.sqrt((numbers[cellOffset + sumsqMask] * numbers[cellOffset + numMask] - numbers[cellOffset + typeIndex] * numbers[cellOffset + typeIndex]) / (numbers[cellOffset + numMask] * numbers[cellOffset + numMask]));
			case 9: // VAR
				if (Double.isNaN(numbers[cellOffset + mask]))
					return e0;
				if (!(numbers[cellOffset + mask] < 0) && !(numbers[cellOffset + numMask] <= 1))
					return (numbers[cellOffset + sumsqMask] * numbers[cellOffset + numMask] - numbers[cellOffset + typeIndex] * numbers[cellOffset + typeIndex]) / (numbers[cellOffset + numMask] * (numbers[cellOffset + numMask] - 1));
				return 0.999999999999999 * e0;
			case 10: // VARP
				if (Double.isNaN(numbers[cellOffset + mask]))
					return e0;
				if (numbers[cellOffset + mask] < 0)
					return 0.999999999999999 * e0;
				return (numbers[cellOffset + sumsqMask] * numbers[cellOffset + numMask] - numbers[cellOffset + typeIndex] * numbers[cellOffset + typeIndex]) / (numbers[cellOffset + numMask] * numbers[cellOffset + numMask]);
			default:
				break;
		}
		// SUM, COUNT, MAX, MIN, PRODUCT and COUNT NUMS return the raw slot.
		return numbers[cellOffset + typeIndex];
	}

	/**
	 * Writes the cell's finished value for `type` into target as a number, an error code, or a
	 * cleared value.
	 */
	protected void writeStat(com.selnotia.util.CellValue target, int rowSlot, int colSlot, int cellIndex, int type, boolean isCellMin) {
		double[] numbers = getBlock(rowSlot, colSlot);
		int cellOffset = offsetOf(rowSlot, colSlot);
		double dataNum = 0;
		// When the field has no kind-6 slot, dataNum stays 0, so both the empty check and the
		// error check are passed over.
		int mask = cellSlots[cellIndex][6];
		if (mask != -1) dataNum = numbers[cellOffset + mask];
		if (Double.isNaN(dataNum))
		{
			target.clearValue();
			return;
		}
		switch (type)
		{
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
				if (dataNum < 0) { target.setErrorCode((short)-dataNum); return; }
				break;
			case 1:
			case 6:
				// COUNT and COUNT NUMS report a field error only when isCellMin is set; otherwise
				// they show their counts.
				if (isCellMin && dataNum < 0) { target.setErrorCode((short)-dataNum); return; }
				break;
			default:
				break;
		}
		switch (type)
		{
			case 0: // SUM
				target.setNumber(numbers[cellOffset + cellSlots[cellIndex][0]]);
				break;
			case 1: // COUNT
			{
				double valueCount = numbers[cellOffset + cellSlots[cellIndex][1]];
				if (Double.isNaN(valueCount))
					target.clearValue();
				else
					target.setNumber(valueCount);
				break;
			}
			case 2: // AVERAGE
			{
				double valueCount = numbers[cellOffset + cellSlots[cellIndex][5]];
				// AVERAGE divides the sum by the numeric count; a count of 0 gives error code 2.
				if (valueCount == 0)
					target.setErrorCode((short)2);
				else
					target.setNumber(numbers[cellOffset + cellSlots[cellIndex][0]] / valueCount);
				break;
			}
			case 3: // MAX
				target.setNumber(numbers[cellOffset + cellSlots[cellIndex][2]]);
				break;
			case 4: // MIN
				target.setNumber(numbers[cellOffset + cellSlots[cellIndex][3]]);
				break;
			case 5: // PRODUCT
			{
				double product = numbers[cellOffset + cellSlots[cellIndex][4]];
				// A product that overflowed to infinity becomes error code 6.
				if (Double.isInfinite(product))
					target.setErrorCode((short)6);
				else
					target.setNumber(product);
				break;
			}
			case 6: // COUNT NUMS
			{
				double valueNodeCount = numbers[cellOffset + cellSlots[cellIndex][5]];
				if (Double.isNaN(valueNodeCount))
					target.clearValue();
				else
					target.setNumber(valueNodeCount);
				break;
			}
			case 7: // STDEV
			case 8: // STDEVP
			case 9: // VAR
			case 10: // VARP
			{
				double valueCount = numbers[cellOffset + cellSlots[cellIndex][5]];
				// Population forms need n ≥ 1 and sample forms n ≥ 2. Values 1, 2 and 3 (sum 6,
				// sum of squares 14) give VAR (42 - 36) / 6 = 1 and VARP 6 / 9 ≈ 0.667.
				if (valueCount == 0 || (valueCount == 1 && (type == 7 || type == 9)))
				{
					target.setErrorCode((short)2);
					return;
				}
				double valueSum = numbers[cellOffset + cellSlots[cellIndex][0]];
				double valueSumSq = numbers[cellOffset + cellSlots[cellIndex][6]];
				switch (type)
				{
					case 7:
						target.setNumber(Math.sqrt((valueSumSq * valueCount - valueSum * valueSum) / (valueCount * (valueCount - 1))));
						break;
					case 8:
						target.setNumber(Math.sqrt((valueSumSq * valueCount - valueSum * valueSum) / (valueCount * valueCount)));
						break;
					case 9:
						target.setNumber((valueSumSq * valueCount - valueSum * valueSum) / (valueCount * (valueCount - 1)));
						break;
					case 10:
						target.setNumber((valueSumSq * valueCount - valueSum * valueSum) / (valueCount * valueCount));
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Computes the calculated field of formulaRef for one cell by filling each formula reference
	 * with its source's aggregate, evaluating the formula, and storing the result in kind 0 and
	 * the error in kind 6.
	 */
	protected void propagate(int rowIndex, int colIndex, PivotItemCollection formulaRef, PivotFieldAxis target, int type)
	{
		// Type 0 uses a row run and a column run, type 2 reads row runs from the column axis, and
		// type 3 uses rowIndex and colIndex directly as source indices.
		CellNode rowField = type == 3 ? null : (type == 2 ? workbook.getColFields() : workbook.getRowFields()).getRun(rowIndex);
		CellNode colField = type == 0 ? workbook.getColFields().getRun(colIndex) : null;
		
		int rowSource = rowField != null ? rowField.getSourceIndex() : rowIndex, colSource = colField != null ? colField.getSourceIndex() : colIndex;
		CalcField field = (CalcField)((PivotItemCollection.SharedFormulaBuilder)formulaRef).getField();
		double[] numbers = getBlock(rowSource, colSource);
		int cellOffset = offsetOf(rowSource, colSource);
		int targetIndex = cellSlots[field.getLegacyNewIndex()][0];
		int targetIndex2 = cellSlots[field.getLegacyNewIndex()][6];
		// A cell that already has a result or an error returns at once, so each calculated field
		// is evaluated once per cell even when reached by recursion.
		if ((!Double.isNaN(numbers[cellOffset + targetIndex2]) && numbers[cellOffset + targetIndex2] < 0) || !Double.isNaN(numbers[cellOffset + targetIndex]))
			return;

		// On qualifying subtotal and grand-total cells, every reference is fed 0 instead of its
		// aggregate.
		boolean applyTotals = false;
		if (type == 0)
		{
			if (rowField.isSubtotal() && (colField.isSubtotal() && colField.getSpan() != 1 || colField.isGrandTotal()))
			{
				if (workbook.getDataFields().itemCount() == 1)
				{
					if (rowField.getSpan() == 1)
						applyTotals = true;
				}
				else
				if (workbook.getRowFields().isCompact() && rowField.getSpan() == 1)
					applyTotals = true;
			}
			else
			if (rowField.isMerged() && (workbook.getRowFields().isCompact() || workbook.getDataFields().itemCount() == 1) && workbook.getDataFields().getItemAt(rowField.getOrdinal()).getSource2().isLocked()
					&& (colField.isSubtotal() && colField.getSpan() != 1 || colField.isGrandTotal()))
				applyTotals = true;
		}

		RecalcEngine calculator = workbook.getWorkbook().calcEngine();
		SeriesRef.SeriesRefList seriesRefList = formulaRef.getSeriesRefs();
		ChartFormulaParser places = new ChartFormulaParser(workbook.getPivotCache(), true);
		if (seriesRefList != null && seriesRefList.size() != 0)
			places.setPoints(seriesRefList);
		else
			places.clear();
		// A reference flagged as missing is fed value 0 with integer value 4.
		for (int placeIndex = 0; placeIndex < places.size(); ++placeIndex)
		{
			SeriesRef place = places.getPoint(placeIndex);
			if (place.isMissing())
			{
				place.setValue(0);
				place.setIntegerValue(4);
				continue;
			}
			FieldValue recordField = place.getSeriesRef();
			int valueIndex = recordField.getLegacyNewIndex();
			// Collapsed cells with blank fields read the field's primary slot through
			// dependencyIndex; all other cells read the sum slot.
			int rowValueIndex = type != 3 && (rowField.isCollapsed() || colField != null && colField.isCollapsed()) && (colField == null || colField.isBlank()) && rowField.isBlank()
			? cellSlots[valueIndex][dependencyIndex[valueIndex]] : cellSlots[valueIndex][0];
			int errorIndex = cellSlots[valueIndex][6];
			double rowValue, dirtyValue;
			if (applyTotals)
			{
				rowValue = 0;
				dirtyValue = 0;
			}
			else
			if ((!Double.isNaN(numbers[cellOffset + errorIndex]) && numbers[cellOffset + errorIndex] < 0) || !Double.isNaN(numbers[cellOffset + rowValueIndex]))
			{
				rowValue = numbers[cellOffset + rowValueIndex];
				dirtyValue = (numbers[cellOffset + errorIndex] >= 0 ? 0 : -numbers[cellOffset + errorIndex]);
			}
			else
			if (recordField.getFixed())
			{
				propagate(rowIndex, colIndex, ((CalcField)recordField).getCalcFormula(), target, type);
				rowValue = numbers[cellOffset + rowValueIndex]; 
				dirtyValue = (numbers[cellOffset + errorIndex] >= 0 ? 0 : -numbers[cellOffset + errorIndex]);
			}
			else
			{
				rowValue = 0;
				dirtyValue = 0;
			}

			place.setValue(rowValue);
			place.setIntegerValue(dirtyValue);
		}
		
		calculator.evalInto(formulaRef.getFormula(), workbook.getSheet(), places);

		// A nonzero max value from the parser is treated as an error code and stored negated in
		// kind 6 with the result set to 0; otherwise the min value is the result.
		if (places.getMaxValue() != 0)
		{
			numbers[cellOffset + targetIndex2] = -places.getMaxValue();
			numbers[cellOffset + targetIndex] = 0;
		}
		else
		{
			numbers[cellOffset + targetIndex2] = 0;
			numbers[cellOffset + targetIndex] = places.getMinValue();
		}
	}

	/**
	 * Evaluates a calculated item for one pivot cell, resolving each reference to another cell and
	 * computing that cell first, and returns resultBuffer holding the number or error.
	 */
	protected com.selnotia.util.CellValue evaluateRange(int rowIndex, int colIndex, Selection fieldRef, int filterIndex, ArRecord newCriterion, int type)
	{
		// Type 0 uses both axes, type 1 only rows, type 2 the column axis as rows, and type 3
		// neither, with indices taken as sources.
		PivotFieldAxis parser = type == 0 || type == 1 ? workbook.getRowFields() : (type == 2 ? workbook.getColFields() : null), parser2 = type == 0 ? workbook.getColFields() : null;
		CellNode rowField = type != 3 ? parser.getRun(rowIndex) : null, colField = parser2 != null ? parser2.getRun(colIndex) : null;

		int rowSource = type != 3 ? rowField.getSourceIndex() : rowIndex, colSource = parser2 != null ? colField.getSourceIndex() : colIndex;

		PivotItemCollection.PivotItemGroup formulaRef = (PivotItemCollection.PivotItemGroup)fieldRef.getInfo();

		PivotDataField dataField;
		// A compact axis picks the data field by the run's ordinal; otherwise type 0 takes the
		// first data field and types 1 to 3 take newCriterion's filter.
		if (type == 0)
			dataField = workbook.getDataFields().getItemAt(parser.isCompact() ? rowField.getOrdinal() : parser2.isCompact() ? colField.getOrdinal() : 0);
		else
		if (type == 3)
			dataField = newCriterion.peekFilter();
		else
			dataField = parser.isCompact() ? workbook.getDataFields().getItemAt(rowField.getOrdinal()) : newCriterion.peekFilter();
		FieldValue field = dataField.getSource2().getPivotCache();
		SeriesRef.SeriesRefList refs = null;
		int fieldIndex = 1;
		boolean custom = false;
		// An explicit filterIndex selects the cache field. A calculated data field loops once per
		// formula reference and returns the buffer unchanged when it has none; otherwise the
		// source's own index becomes filterIndex.
		if (filterIndex >= 0)
		{
			field = workbook.getPivotCache().cellAt(filterIndex);
		} else
		if (field.getFixed())
		{
			custom = true;
			fieldIndex = ((CalcField)field).getCalcFormula().getRefCount();
			if (fieldIndex <= 0) return resultBuffer;
			refs = ((CalcField)field).getCalcFormula().getSeriesRefs();
		} else
			filterIndex = field.getLegacyNewIndex();

		for (int j = 0; j < fieldIndex; ++j)
		{
			// References flagged as missing, and those pointing at axis or page fields, are
			// skipped.
			if (refs != null)
			{
				SeriesRef series = refs.get(j);
				if (series.isMissing()) continue;
				field = series.getSeriesRef();
				if (flaggedCells != null && flaggedCells[field.getLegacyNewIndex()])
					continue;
			}
			double[] numbers = getBlock(rowSource, colSource);
			int cellOffset = offsetOf(rowSource, colSource);
			int fieldCache = field.getLegacyNewIndex();
			int fieldIndex2 = cellSlots[fieldCache][dependencyIndex[fieldCache]];
			int fieldIndex3 = cellSlots[fieldCache][0];
			int valueIndex = cellSlots[fieldCache][6];
			double dataNum = numbers[cellOffset + valueIndex], dataNum2 = numbers[cellOffset + fieldIndex2];		
			// A cached result returns at once. A stored value equal to the fixed sentinel is
			// reported as error code 4 and marks the data fields dirty.
			if (!Double.isNaN(dataNum) && dataNum < 0 || !Double.isNaN(dataNum2))
			{
				if (dataNum == -1.23456789E08)
				{
					resultBuffer.setErrorCode((short)4);
					workbook.getDataFields().setDirty(true);
					workbook.setFlagL(true);
				} else
				if (dataNum < 0)
					resultBuffer.setErrorCode((short)(-dataNum));
				else
					resultBuffer.setNumber(dataNum2);
				return resultBuffer;
			}
			if (workbook.getDataFields().isDirty())
			{
				resultBuffer.setErrorCode((short)4);
				numbers[cellOffset + valueIndex] = -4.0;
			}
			RecalcEngine calculator = workbook.getWorkbook().calcEngine();
			SeriesRef.SeriesRefList usedChanges = formulaRef.getSeriesRefs();
			ChartFormulaParser places = new ChartFormulaParser(workbook.getPivotCache(), true);
			if (usedChanges != null && usedChanges.size() != 0)
				places.setPoints(usedChanges);
			else
				places.clear();
			for (int placeIndex = 0; placeIndex < places.size(); ++placeIndex)
			{
				SeriesRef place = places.getPoint(placeIndex);
				if (place.isMissing())
				{
					place.setValue(0);
					place.setIntegerValue(4);
					continue;
				}
				// The key packs row into the high 32 bits and column into the low 32; for type 3,
				// category index 5 gives 5L << 32, so row 5 and column 0.
				long targetKey;
				if (type == 3)
					targetKey = (long)place.getCategoryRef().getLegacyNewIndex() << 32;
				else
					targetKey = workbook.getDataFields().resolveSeriesKey(rowIndex, colIndex, place, type);
				// A key of -1 feeds value 0 with integer value 4; -2 feeds 0 with integer value 0.
				if (targetKey == -1)
				{
					place.setValue(0);
					place.setIntegerValue(4);
				} else
				if (targetKey == -2)
				{
					place.setValue(0);
					place.setIntegerValue(0);
				}
				else
				{
					int newRow = (int)(targetKey >> 32);
					int newCol = (int)targetKey;
					// A reference back to the cell being evaluated would recurse without end, so
					// it is fed an error and the data fields are marked dirty.
					if (newRow == rowIndex && newCol == colIndex)
					{
						// cyclic dependency
						place.setValue(0);
						place.setIntegerValue(4);
						workbook.getDataFields().setDirty(true);
						workbook.setFlagL(true);
						continue;
					}

					// Type 3 builds a one-item column selection filtered on newCriterion and the
					// category, then evaluates it recursively into (newRow, 0); other types ask
					// the data fields to fill the referenced cell.
					if (type == 3)
					{
						CellValue categoryItem = place.getCategoryRef();
						WorkbookSheet sheet = workbook.getPivotCache();
						Selection fieldRef2 = Selection.createForColumn(sheet, false, true);
						FilterCriteria info = new FilterCriteria(fieldRef2, newCriterion, true);
						info.setOrder(1);
						fieldRef2.addItem(info);

						SelectionList.ArgCache suite = sheet.createArgCache(workbook);
						if (categoryItem.isDefined())
						{
							info.addItem(categoryItem);
							evaluateRange(newRow, 0, suite.resolve(fieldRef2), filterIndex, newCriterion, type);
						}							
					}
					else
						workbook.getDataFields().applyFieldCell(newRow, newCol, filterIndex, newCriterion, type);
					
					double[] numbers2;
					int cellOffset2;
					// The referenced cell's slots are found through the axis runs when there is no
					// criterion, and at (newRow, 0) otherwise.
					if (newCriterion == null)
					{
						int parsedRow = parser.getRun(newRow).getSourceIndex(), parsedCol = parser2.getRun(newCol).getSourceIndex();
						numbers2 = getBlock(parsedRow, parsedCol);
						cellOffset2 = offsetOf(parsedRow, parsedCol);
					}
					else
					{
						numbers2 = getBlock(newRow, 0);
						cellOffset2 = offsetOf(newRow, 0);
					}

					double dirtyNum = numbers2[cellOffset2 + valueIndex];
					if (!Double.isNaN(dirtyNum) && dirtyNum < 0 || !Double.isNaN(numbers2[cellOffset2 + fieldIndex2]))
					{
						place.setValue(numbers2[cellOffset2 + fieldIndex2]);
						place.setIntegerValue(dirtyNum >= 0 ? 0 : -dirtyNum);
					} else
					{
						place.setValue(0);
						place.setIntegerValue(0);
					}
				}
			}
			// The formula result goes to both the slots and resultBuffer; for a calculated data
			// field, the sum slot also gets it when it differs from the primary slot.
			if (formulaRef.getFormula() != null)
			{
				calculator.evalInto(formulaRef.getFormula(), workbook.getSheet(), places);
				if (places.getMaxValue() != 0)
				{
					numbers[cellOffset + valueIndex] = -places.getMaxValue();
					numbers[cellOffset + fieldIndex2] = 0;
					resultBuffer.setErrorCode((short)places.getMaxValue());
					if (fieldIndex3 != -1 && fieldIndex3 != fieldIndex2 && custom)
						numbers[cellOffset + fieldIndex3] = 0;
				}
				else
				{
					numbers[cellOffset + valueIndex] = 0;
					numbers[cellOffset + fieldIndex2] = places.getMinValue();
					resultBuffer.setNumber(places.getMinValue());
					if (fieldIndex3 != -1 && fieldIndex3 != fieldIndex2 && custom)
						numbers[cellOffset + fieldIndex3] = places.getMinValue();
				}
			}
			else
			{
				places.setMaxValue(0.0);
				places.setMinValue(0.0);
			}
		}
		return resultBuffer;
	}

	/**
	 * For a row/column cell pair whose data source is locked, seeds empty error and primary slots
	 * of flagged axis fields from the selected items of both runs.
	 */
	protected void markRangeDeps(CellNode rowField, CellNode colField)
	{
		ItemRangeCalc fieldItems = workbook.getDataFields();
		if (fieldItems.itemCount() == 0 || workbook.getPivotCache().getNamedCount() == 0) return;
		PivotDataField dataField = workbook.getRowFields().isCompact() ? fieldItems.getItemAt(rowField.getOrdinal()) : (workbook.getColFields().isCompact() ? fieldItems.getItemAt(colField.getOrdinal()) : fieldItems.getItemAt(0));
		boolean showNoData = dataField.getSource2().isLocked();
		if (!showNoData) return;
		// The labeled search stops at the first selected item with a column, scanning the row run
		// before the column run.
		boolean marked = false;
		PivotFieldAxis parser = workbook.getRowFields();
		CellNode field = rowField;
SearchMarked:
		for (int j = 0; j < 2; ++j)
		{
			for (int k = 0; k < field.getSpan(); ++k)
			if (!parser.getField(k).isVirtual())
			{
				PivotField4 cell = field.getCell(k);
				if (!cell.isEmpty())
				{
					FilterItem fieldItem = (FilterItem)cell;
					if (fieldItem != null && fieldItem.getColumn() != null && fieldItem.isSelected())
					{
						marked = true;
						break SearchMarked;
					}
				}
			}
			parser = workbook.getColFields();
			field = colField;
		}
		if (!marked) return;

		int rowSource = rowField.getSourceIndex();
		int colSource = colField.getSourceIndex();
		double[] numbers = getBlock(rowSource, colSource);
		int cellOffset = offsetOf(rowSource, colSource);
		parser = workbook.getRowFields();
		for (int j = 0; j < 2; ++j)
		{
			for (int k = 0; k < parser.getFieldCount(); ++k)
			{
				PivotNodeBase field1 = parser.getField(k);
				if (field1.isVirtual()
				|| !flaggedCells[((ArRecord)field1).getPivotCache().getLegacyNewIndex()]) continue;
				
				int fieldCache = ((ArRecord)field1).getPivotCache().getLegacyNewIndex();
				int fieldIndex2 = cellSlots[fieldCache][dependencyIndex[fieldCache]];
				int valueIndex = cellSlots[fieldCache][6];
				// Fields without an error slot cannot hold a seeded value.
				if (valueIndex == -1) continue;
				
				// Only slots still empty are seeded, so computed results are never overwritten.
				if (!Double.isNaN(numbers[cellOffset + valueIndex]))
					continue;
				CellValue rowItem = null;
				FilterItem fieldItem = (FilterItem)(parser.isRowMode() ? rowField : colField).getCell(k);
				if (fieldItem != null && (rowItem = fieldItem.getColumn()) != null)
				{
					if (rowItem instanceof IntValue)
					numbers[cellOffset + valueIndex] = -((IntValue)rowItem).getErrorCode();
					else
					{
					numbers[cellOffset + valueIndex] = 0;
					// A numeric item of 3 with nonBlankCount 2 seeds 6; a non-numeric item seeds
					// 0; an error item seeds only its negated code.
					numbers[cellOffset + fieldIndex2] = rowItem instanceof NumberValue || rowItem instanceof ColumnFormula ? (nonBlankCount * rowItem.getValue()) : 0;
					}
				}
			}
			parser = workbook.getColFields();
		}
	}
	/**
	 * Does the same seeding as markRangeDeps for a single axis run, but only when the data source
	 * is not locked, and writes at column 0.
	 */
	protected void markCellDeps(PivotFieldAxis parser, CellNode field, PivotDataField dataField)
	{
		WorkbookSheet sheet = workbook.getPivotCache();
		if (sheet.getNamedCount() == 0)
		 return;
		boolean showNoData = dataField.getSource2().isLocked();
		if (showNoData) return;
		boolean marked = false;
		for (int k = 0; k < field.getSpan(); ++k)
		if (!parser.getField(k).isVirtual())
		{
			FilterItem fieldItem = (FilterItem)field.getCell(k);
			if (fieldItem != null && fieldItem.getColumn() != null && fieldItem.isSelected())
			{
				marked = true;
				break;
			}
		}
		if (!marked) return;

		int rowSource = field.getSourceIndex();
		double[] numbers = getBlock(rowSource, 0);
		int cellOffset = offsetOf(rowSource, 0);
		for (int k = 0; k < parser.getFieldCount(); ++k)
		{
			PivotNodeBase field1 = parser.getField(k);
			if (field1.isVirtual()
			|| !flaggedCells[((ArRecord)field1).getPivotCache().getLegacyNewIndex()]) continue;
			
			int fieldCache = ((ArRecord)field1).getPivotCache().getLegacyNewIndex();
			int fieldIndex2 = cellSlots[fieldCache][dependencyIndex[fieldCache]];
			int valueIndex = cellSlots[fieldCache][6];
			
			if (Double.isNaN(numbers[cellOffset + valueIndex]))
			{
				CellValue rowItem = null;
				FilterItem fieldItem = (FilterItem)field.getCell(k);
					if (fieldItem != null && (rowItem = fieldItem.getColumn()) != null)
					{
						if (rowItem instanceof IntValue)
						numbers[cellOffset + valueIndex] = -((IntValue)rowItem).getErrorCode();
						else
						{
						numbers[cellOffset + valueIndex] = 0;
						numbers[cellOffset + fieldIndex2] = rowItem instanceof NumberValue || rowItem instanceof ColumnFormula ? (nonBlankCount * rowItem.getValue()) : 0;
						}
					}
			}
		}
	}
}
