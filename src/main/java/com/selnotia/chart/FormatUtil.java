package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

/**
 * Helpers of the chart records: copying their parts in a copy operation, the start and end of a
 * search for the lowest or highest value, and the checks of sizes, indexes and chart types.
 * Chart types are 0 column, 1 line, 2 area, 3 step, 4 bar, 5 combination, 6 pie, 7 doughnut, 8
 * scatter, 9 bubble, 11 radar and 13 surface.
 */
public final class FormatUtil
{
	/** The largest size or index a chart record takes. */
	public static final int MAX_VALUE = 32767;

	private FormatUtil()
	{
	}

	/**
	 * A deep copy of the value, or null.
	 */
	public static Const copyOf(Const value, CopyInfo copyInfo)
	{
		return value == null ? null : value.clone(copyInfo);
	}

	public static Const copyConst(Const value, CopyInfo copyInfo)
	{
		return copyOf(value, copyInfo);
	}

	public static Mutable copyMutable(Mutable value, CopyInfo copyInfo)
	{
		return DeepCopy.copyMutable(value, copyInfo);
	}

	/**
	 * The counterpart of a shared object in the copy operation, or null.
	 */
	public static SharedConst copyShared(SharedConst value, CopyInfo copyInfo)
	{
		return DeepCopy.copy(value, copyInfo);
	}

	public static SharedConst resolveShared(SharedConst value, CopyInfo copyInfo)
	{
		return copyShared(value, copyInfo);
	}

	public static SharedConst share(SharedConst value, CopyInfo copyInfo)
	{
		return copyShared(value, copyInfo);
	}

	/**
	 * The value a search for the lowest (min) or highest value starts from.
	 */
	public static double initialLimit(boolean min)
	{
		return min ? Double.MAX_VALUE : -Double.MAX_VALUE;
	}

	public static double initialBound(boolean min)
	{
		return initialLimit(min);
	}

	/**
	 * The result of a search: 0 when nothing was found.
	 */
	public static double finalLimit(double total)
	{
		return total == Double.MAX_VALUE || total == -Double.MAX_VALUE ? 0.0 : total;
	}

	public static boolean isValidSize(int size)
	{
		return size >= 0 && size <= MAX_VALUE;
	}

	public static boolean isValidIndex(int index)
	{
		return index >= 0 && index <= MAX_VALUE;
	}

	/**
	 * True for the chart types that a combination chart can hold: column, line, area, step, bar,
	 * scatter and bubble.
	 */
	public static boolean isCombinable(int type)
	{
		switch (type)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 8:
		case 9:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True for the chart types whose series share one group of a combination chart.
	 */
	public static boolean isGroupableType(int type)
	{
		return isCombinable(type);
	}
}
