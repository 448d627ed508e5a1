/*
 * Averages the cells of the first argument at positions that satisfy every criteria range/criteria
 * pair. For each cell of the first criteria range that matches the first criteria, the cells at
 * the same offset in every further criteria range are checked with a local matcher before the cell
 * at that offset in the average range is added. A scalar criteria gives one result in the first
 * operand; an array criteria gives one average per element, built in a copy of the criteria grid
 * and then copied into the first operand.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;

public class AverageIfsFunc extends FormulaFunc {

	AverageIfsFunc() {
		this((byte) 0, "AverageIFS", 3, 255);
		AverageIfsFunc func = this;
		func.setAllRefArgs(); // Treat all arguments as reference args
		func.setAllNeedsReference();
		func.resetNeedsReference(3);
		func.resetNeedsReference(5);
		func.resetNeedsReference(7);
		func.m_writeFlags = 12320;
	}

	/**
	 * Constructor
	 * 
	 * @param aVariant
	 *            variant to use
	 * @param aName
	 *            function name
	 * @param aMinArgcnt
	 *            minimum number of arguments
	 * @param aMaxArgcnt
	 *            maximum number of arguments
	 * 
	 */
	public AverageIfsFunc(byte aVariant, String aName, int aMinArgcnt,
			int aMaxArgcnt) {
		super(aName, true, 255, aMinArgcnt, aMaxArgcnt, (short) -1);
		variant = aVariant;
		initNewFuncNum(484);
	}

	@Override
	public void evaluate(Evaluator aEvaluator, int aArgCount) {
		// range whose cells are averaged; it also receives the result
		Operand resMvd = aEvaluator.firstArg();

		// first criteria range
		Operand valMvd = resMvd.next();
		// first criteria, compared with the cells of "valMvd"
		Operand criteriaMvd = valMvd.next();

		boolean array = criteriaMvd.isArray();

		// Gives the criteria operand a grid of its own, apart from its cached range data, because
		// each element is later overwritten in place by its average.
		if (array && criteriaMvd.loadCache()) {
			if (criteriaMvd.rangeData == criteriaMvd.array
					|| criteriaMvd.array == null)
				criteriaMvd.array = new CellGrid();
			criteriaMvd.array.copyFrom(criteriaMvd.rangeData);
		}

		criteriaMvd.resolve(aEvaluator);

		// When the criteria is neither an array nor a number, text or boolean, or the first
		// criteria range is no reference, or the average range is no reference or ends past row
		// 1048576 or column 16384, an error in the range or criteria gives error 3 at once.
		if (!array && !criteriaMvd.isNumber() && !criteriaMvd.isText()
				&& !criteriaMvd.isBool()
				|| !valMvd.isReference()
				|| aArgCount >= 3
				&& (!resMvd.isReference()
						|| resMvd.getFirstRow() + resMvd.getRowCount() > 1048576 || resMvd
						.getFirstCol()
						+ resMvd.getColCount() > 16384)) {
			if (valMvd.isError() || criteriaMvd.isError()) {
				resMvd.setErrorCode((short) 3);
				return;
			}
		} else if (aArgCount < 3)
			resMvd.copyRange(valMvd);

		CellValue targetCell = resMvd;
		int count = 0;

		final CriteriaMatcher matcher = new CriteriaMatcher(com.selnotia.util.FormatEnv.of(aEvaluator.book()
				.getContext()));

		for (int i = 0; i < (array ? criteriaMvd.array.getRowCount() : 1); i++) {
			for (int j = 0; j < (array ? criteriaMvd.array.getColCount() : 1); j++) {

				if (array) {

					// The element is loaded as the criteria before the cell is zeroed below, so
					// one cell serves first as criteria and then as the running sum for that
					// element.
					criteriaMvd.load(targetCell = criteriaMvd.array
							.cellAt(i, j));

				} else {

					targetCell = resMvd;
				}
				criteriaMvd.resolve(aEvaluator);

				targetCell.setNumber(0);

				if (!criteriaMvd.isNumber() && !criteriaMvd.isText()
						&& !criteriaMvd.isBool())
					continue;// assume no match

				aEvaluator.areaIterator.reset(valMvd.sheet, valMvd.getFirstRow(),
						valMvd.getFirstCol(), valMvd.getLastRow(),
						valMvd.getLastCol());

				if (!aEvaluator.areaIterator.start()) {
					continue;
				}

				aEvaluator.criteriaMatcher.setCriteria(criteriaMvd);
				areaLoop: do {

					if (!aEvaluator.criteriaMatcher.matches(aEvaluator.areaIterator.value,
							aEvaluator.legacyMode)) {
						continue;
					}

					int rightColStart = aEvaluator.areaIterator.row
							- valMvd.getFirstRow();
					int BottomRowEnd = aEvaluator.areaIterator.col
							- valMvd.getFirstCol();

					// match the remaining criteria range/criteria pairs
					Operand tmp = criteriaMvd;

					// Each further pair takes two arguments: with seven arguments i1 runs 4 then 2
					// and checks two pairs, with five it checks one pair, with three none.
					for (int i1 = aArgCount - 3; i1 > 1; i1 -= 2) {

						Operand critMvd = tmp.next();
						Operand valueMvd = tmp = critMvd
								.next();
						valueMvd.resolve(aEvaluator);
						matcher.setCriteria(valueMvd);
						// cell of this criteria range at the same offset
						CellRecord cf = critMvd.sheet.getCell(
								rightColStart + critMvd.getFirstRow(),
								BottomRowEnd + critMvd.getFirstCol());
						if (cf == null
								|| !matcher.matches(cf, aEvaluator.legacyMode))
							continue areaLoop;
					}

					CellRecord cf = resMvd.sheet.getCell(
							rightColStart + resMvd.getFirstRow(),
							BottomRowEnd + resMvd.getFirstCol());
					if (cf == null)
						continue;

					// Only numbers are summed and counted; an error cell stops the scan for this
					// criteria and becomes the result, and other cell kinds are skipped.
					if (cf.isNumber()) {
						targetCell.number = targetCell.number + cf.number;
						count++;
						continue;
					}
					if (cf.isError()) {
						targetCell.setErrorCode(cf.getErrorCode());
						break;
					}
				} while (aEvaluator.areaIterator.advance());
				// Example: matched cells 4 and 8 give sum 12 and count 2, so the element holds 6;
				// with no counted cell it holds error 2, and the count is reset for the next
				// element.
				if (array) {
					if (count != 0 && !targetCell.isError())
						targetCell.number = targetCell.number / count;
					else if (!targetCell.isError())
						targetCell.setErrorRaw(2);
					count = 0;
				}
			}

		}
		if (!array && !targetCell.isError()) {
			if (count != 0)
				targetCell.number = targetCell.number / count;
			else
				targetCell.setErrorRaw(2);
		}

		if (array) {
			resMvd.resizeArray(criteriaMvd.array.getRowCount(), criteriaMvd.array
					.getColCount());
			resMvd.array.copyFrom(criteriaMvd.array);

		}
	}

	byte variant;
}
