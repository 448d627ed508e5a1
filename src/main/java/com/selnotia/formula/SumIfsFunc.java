package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

/**
 * SUMIFS(sum range, criteria range, criteria, ...): adds the numbers of the sum range whose
 * cells at the same offset meet every criterion in its criteria range. Array criteria give one
 * sum per element.
 */
public class SumIfsFunc extends FormulaFunc {

	byte variant;

	/**
	 * The SUMIFS entry of the function table.
	 */
	SumIfsFunc() {
		this((byte) 0, "SumIFS", 3, 255);
		setAllRefArgs();
		setAllNeedsReference();
		resetNeedsReference(3);
		resetNeedsReference(5);
		resetNeedsReference(7);
		m_writeFlags = 12320;
	}

	public SumIfsFunc(byte aVariant, String aName, int aMinArgcnt, int aMaxArgcnt) {
		super(aName, true, 255, aMinArgcnt, aMaxArgcnt, (short) -1);
		variant = aVariant;
		initNewFuncNum(482);
	}

	@Override
	public void evaluate(Evaluator aEvaluator, int aArgCount) {
		// range whose cells are added; it also receives the result
		Operand resMvd = aEvaluator.firstArg();
		// first criteria range and its criteria
		Operand valMvd = resMvd.next();
		Operand criteriaMvd = valMvd.next();

		boolean array = criteriaMvd.isArray();

		// Results are written into the criteria cells one by one, so those cells must be a
		// separate grid and not the shared source grid.
		if (array && criteriaMvd.loadCache()) {
			if (criteriaMvd.rangeData == criteriaMvd.array || criteriaMvd.array == null)
				criteriaMvd.array = new CellGrid();
			criteriaMvd.array.copyFrom(criteriaMvd.rangeData);
		}

		criteriaMvd.resolve(aEvaluator);

		// The sum range and the first criteria range must each be one area, and the sum range must
		// end within 1048576 rows and 16384 columns.
		if (!valMvd.isReference() || !resMvd.isReference() || valMvd.isMultiArea() || resMvd.isMultiArea()
				|| resMvd.getFirstRow() + resMvd.getRowCount() > 1048576
				|| resMvd.getFirstCol() + resMvd.getColCount() > 16384) {
			resMvd.setErrorCode((short) 3);
			return;
		}

		CellValue targetCell = resMvd;
		CellValue cellValue = new CellValue();

		for (int i = 0; i < (array ? criteriaMvd.array.getRowCount() : 1); i++) {
			for (int j = 0; j < (array ? criteriaMvd.array.getColCount() : 1); j++) {
				if (array)
					criteriaMvd.load(targetCell = criteriaMvd.array.cellAt(i, j));
				else
					targetCell = resMvd;
				criteriaMvd.resolve(aEvaluator);

				targetCell.setNumber(0);

				// A criterion that is not a number, text or boolean matches nothing, and its sum
				// stays 0.
				if (!criteriaMvd.isNumber() && !criteriaMvd.isText() && !criteriaMvd.isBool())
					continue;

				aEvaluator.areaIterator.reset(valMvd.sheet, valMvd.getFirstRow(),
						valMvd.getFirstCol(), valMvd.getLastRow(), valMvd.getLastCol());
				if (!aEvaluator.areaIterator.start())
					continue;

				aEvaluator.criteriaMatcher.setCriteria(criteriaMvd);
				areaLoop: do {
					if (!aEvaluator.criteriaMatcher.matches(aEvaluator.areaIterator.value,
							aEvaluator.legacyMode))
						continue;

					// offset of the matched cell within the first criteria range
					int rowOffset = aEvaluator.areaIterator.row - valMvd.getFirstRow();
					int colOffset = aEvaluator.areaIterator.col - valMvd.getFirstCol();

					// Arguments after the first three come in range/criteria pairs, and the cell
					// at the same offset of each further range must meet its criteria too.
					Operand tmp = criteriaMvd;
					for (int k = aArgCount - 3; k > 1; k -= 2) {
						Operand critMvd = tmp.next();
						Operand valueMvd = tmp = critMvd.next();
						valueMvd.resolve(aEvaluator);
						aEvaluator.criteria.setCriteria(valueMvd);
						CellRecord cf = critMvd.sheet.getCell(rowOffset + critMvd.getFirstRow(),
								colOffset + critMvd.getFirstCol());
						// A missing cell in another criteria range counts as no match.
						if (cf == null)
							continue areaLoop;
						cf.copyTo(cellValue);
						if (!aEvaluator.criteria.matches(cellValue, aEvaluator.legacyMode))
							continue areaLoop;
					}

					CellRecord cf = resMvd.sheet.getCell(rowOffset + resMvd.getFirstRow(),
							colOffset + resMvd.getFirstCol());
					// Empty cells and matched cells that are neither numbers nor errors add
					// nothing.
					if (cf == null)
						continue;
					if (cf.isNumber()) {
						targetCell.number = targetCell.number + cf.number;
						continue;
					}
					// An error in a matched cell becomes the result and ends the scan for this
					// criterion.
					if (cf.isError()) {
						targetCell.setErrorCode(cf.getErrorCode());
						break;
					}
				} while (aEvaluator.areaIterator.advance());
			}
		}

		// For array criteria the per-element sums are copied into resMvd, sized to the criteria
		// grid.
		if (array) {
			resMvd.resizeArray(criteriaMvd.array.getRowCount(), criteriaMvd.array.getColCount());
			resMvd.array.copyFrom(criteriaMvd.array);
		}
	}
}
