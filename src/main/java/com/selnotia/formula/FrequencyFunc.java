package com.selnotia.formula;

import com.selnotia.util.CellValue;

/** 
 * Counts values into bins in the manner of the FREQUENCY function. The bins are sorted in place
 * and the counts are copied back to the bins' original positions when the calculation finishes.
 */
class FrequencyFunc extends Accumulator
{
	ValueCollector buffer = new ValueCollector();
	int count;
    int binCount;
    Operand firstRef;
    Operand resultRef;
    CellValue[] binCounts;
    CellValue[] binUpper;
    CellValue[] binKeys;
    CellValue[] binOutput;

    public void computeFrequencies(Evaluator eval, Operand[] args, int first)
	{
		firstRef  = args[first];
		resultRef = args[first+1];
		resultRef.prepareArray();
		buffer.evaluate(eval,args,first+1,1);
		this.binCount = resultRef.array.getColumnCount();
		if (binCount > 0)
		{
			// The extra row past the last bin holds the count of values above every bin.
			resultRef.array.resize(4,binCount+1);
			resultRef.array.resize(2,binCount+1);
			binCounts = resultRef.array.row(0);
			binUpper = resultRef.array.row(1);
			binKeys = resultRef.array.row(2);
			binOutput = resultRef.array.row(3);
			for (int i = 0; i < binCount; ++i)
			{
	            // Column 0 arrives holding the bin values. They are copied to the upper-bound
	            // column, which gets sorted, and to the key column, which keeps the original
	            // order; column 0 then becomes the counts.
	            binUpper[i].number = binCounts[i].number;
	            binKeys [i].number = binCounts[i].number;
	            binCounts[i].number = 0.0;
	            binOutput[i].number = 0.0;
			}
			binCounts[binCount].number = 0.0;
            binOutput[binCount].number = 0.0;

            // Only column 1 is sorted, so binKeys still maps each bound to its original position
            // in finish.
            FormulaFunc.shellSort(resultRef.array.row(1),binCount,false);

			eval.runAccumulator(this,1,first);
		}
	}

	@Override
	void reset()
	{
		count = 0;
	}

	@Override
	void accumulate(double d)
	{
	int index;

		++count;
		// A value goes into the first bin in the scan whose bound is at least the value. For
		// example, with bounds 10 and 20 the value 15 counts in the second bin.
		for (index = 0; index < binCount; ++index)
		{
			if (d <= binUpper[index].number)
			{
				binCounts[index].number += 1.0;
				break;
			}
		}
		// index only reaches binCount when no bound held the value.
		if (index == binCount) binCounts[index].number += 1.0; // this completes the equivalent of else after for loop
	}

	@Override
	void finish(Operand dest)
	{
	int i, j;
	double d;

		if (dest.isError()) return;
		if (count <= 0)
		{
			// With no values accumulated, error code 6 is set.
			dest.setErrorCode((short)6);
			return;
		}

		// the counts are indexed by sorted bin; copy each one back to the position
		// of the bin with the same upper bound in the original order.

		for (i = 0; i < binCount; ++i)
		{
			// Empty bins are skipped because binOutput was already zeroed.
			if (binCounts[i].number <= 0.0) continue;
			d = binUpper[i].number;
			for (j = 0; j < binCount; ++j)
			{
				// When bounds are duplicated, only the first original position with that bound
				// receives the count.
				if (binKeys[j].number == d)
				{
					binOutput[j].number = binCounts[i].number;
					break;
				}
			}
		}
		binOutput[binCount].number = binCounts[binCount].number;
		dest.newArray(binCount+1,1);
		for (i = 0; i <= binCount; ++i)
		{
			dest.array.get(i,0).setNumber(binOutput[i].number);
		}
	}
}
