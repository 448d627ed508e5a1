/*
 * Gathers running statistics over one column of a set of rows by acting as a paste target. After
 * setArgs supplies an evaluator, paste reads the selected column of each given row instead of
 * pasting. The counts, extremes, sums, sum of squares and product are reset on every such paste,
 * and the caller reads them afterward. The first row's cell is also kept in values.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.filter.RangePaster;
import com.selnotia.util.XlsException;

public class StatAccumulator extends RangePaster {
	/**
	 * Counts number cells only.
	 */
	double countNumeric;
	/**
	 * Counts numbers, plus booleans and text under Lotus evaluation; without a column argument it
	 * is the row count.
	 */
	double countWeighted;
	/**
	 * Counts every non-null cell, including errors.
	 */
	double countAll;
	double maxValue;
	double minValue;
	/**
	 * Adds booleans as 1 or 0, while sum takes numbers only.
	 */
	double weightedSum;
	double sum;
	double sumOfSquares;
	double product;
	double argCount;
	Evaluator owner = null;
	com.selnotia.util.CellValue values = new com.selnotia.util.CellValue();
	Evaluator evaluator;
	Operand result;
	Operand source;
	public StatAccumulator() {
	}

	StatAccumulator(Evaluator owner) {
		this();
		this.owner = owner;
	}

	void setArgs(Evaluator ctx, Operand result, Operand secondarg) {
		evaluator = ctx;
		this.result = result;
		source = secondarg;
	}

	@Override
	public void paste(int argCount, int[] sourceRows) throws XlsException {
		if(evaluator == null) {
			super.paste(argCount, sourceRows);
		} else {
			this.argCount = argCount;
			result.setNumber(0.0D);
			countNumeric = 0.0D;
			countWeighted = 0.0D;
			countAll = 0.0D;
			// The extremes start at opposite limits, so the first value replaces both.
			maxValue = -Double.MAX_VALUE;
			minValue = Double.MAX_VALUE;
			weightedSum = 0.0D;
			sum = 0.0D;
			sumOfSquares = 0.0D;
			product = 1.0D;
			CellRange2 sourceRange = getTargetCells().getRangeAt(0);
			SheetImpl sourceSheet = getTargetCells().sheet;
			int sourceRangeFirstCol = sourceRange.getFirstCol();
			int sourceLastCol = sourceRange.getLastCol();
			// With no column argument, both counts become the row count and nothing else is read,
			// so result stays 0.
			if(source == null) {
				countWeighted = (double)argCount;
				countAll = (double)argCount;
			} else {
				int pos;
				if(source.isNumber()) {
					// A 1-based offset, truncated toward zero, checked against the range's
					// first-to-last column span; for a first column of 5, a value of 2 gives 6.
					// That index is used as the column in getCell.
					pos = (int)source.number;
					if(pos < 1 || pos > sourceLastCol - sourceRangeFirstCol + 1) {
						result.setErrorCode((short)3);
						return;
					}

					setRowIndex(pos + sourceRangeFirstCol - 1);
				} else if(!source.isText() || setRowIndex(this.findMatchingColumn(source.text, sourceSheet, sourceRange)) == -1) {
					result.setErrorCode((short)3);
					return;
				}

				pos = getRowIndex();

				for(int index = 0; index < argCount; ++index) {
					CellRecord cell = sourceSheet.getCell(sourceRows[index], pos);
					if(cell != null) {
						if(index == 0) {
							values.assign(cell);
						}
						if(cell.isNumber()) {
							double value = cell.number;
							++countNumeric;
							++countWeighted;
							++countAll;
							if(value > maxValue) {
								maxValue = value;
							}
							if(value < minValue) {
								minValue = value;
							}
							weightedSum += value;
							sum += value;
							sumOfSquares += value * value;
							product *= value;
						} else if(cell.isBool()) {
							++countAll;
							// Booleans enter the extremes, weightedSum and product as 1 or 0.
							double value = cell.isTrueLiteral(evaluator.context.engine, false)? 1.0D : 0.0D;
							if(value > maxValue) {
								maxValue = value;
							}
							if(value < minValue) {
								minValue = value;
							}
							if(evaluator.sheet.lotusEvaluation) {
								++countWeighted;
							}
							weightedSum += value;
							product *= value;
						} else if(cell.isText()) {
							++countAll;
							// Text counts as 0 for the extremes and zeroes the product, but adds
							// nothing to either sum.
							if(0.0D > maxValue) {
								maxValue = 0.0D;
							}
							if(0.0D < minValue) {
								minValue = 0.0D;
							}
							if(evaluator.sheet.lotusEvaluation) {
								++countWeighted;
							}
							product = 0.0D;
						} else if(cell.isError()) {
							++countAll;
							// Only the first error cell is kept, and later ones do not replace it.
							if(!result.isError()) {
								result.setErrorCode(cell.toShort());
							}
						}
					} else if(index == 0) {
						// An empty first row clears values, so a cell from an earlier paste is not
						// reported.
						values.clear();
					}
				}

			}
		}
	}

	/**
	 * Copies the cell set into the source cells and clears the label.
	 */
	public void addSeries(RangeSet cellset) {
		this.setLabel("");
		getSourceCells().assignFrom(cellset);
	}

	/**
	 * Copies the cell set into the target cells and clears the range text.
	 */
	public void setSeries(RangeSet cellset) {
		this.setRangeText("");
		getTargetCells().assignFrom(cellset);
	}
}
