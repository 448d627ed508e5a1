/*
 * Keeps a count and builds from it an array of percent-type LevelItems, rebuilding only when the
 * count changes; three independent flags ride along.
 */
package com.selnotia.ss;

import com.selnotia.enums.ThresholdType;

/**
 * Holds a count, the percent levels derived from it and three flags.
 */
public class ChartLevels
{
	private LevelItem[] levels;

	/**
	 * Length comes from count ranges: 0–7 gives 3, 8–12 gives 4, 13–16 gives 5, and any other
	 * count gives an empty array. Level i is 100*i/len rounded, so len 3 gives 0, 33, 67 and len 4
	 * gives 0, 25, 50, 75.
	 */
	private void buildLevels()
	{
		int len = 0;
		if (count >= 0 && count <= 7)
			len = 3;
		else if (count >= 8 && count <= 12)
			len = 4;
		else if (count >= 13 && count <= 16)
			len = 5;

		levels = new LevelItem[len];
		for (int i = 0; i < len; i++)
		{
			int pval = (int) Math.round((100 * i) / (double) len);
			levels[i] = new LevelItem(ThresholdType.percent,
					String.valueOf(pval));
		}
	}

	/**
	 * Returns the levels, building them for a count of 3 if none exist yet.
	 * 
	 * @return
	 */
	public LevelItem[] getLevels()
	{
		if (levels == null)
			setCount(3);
		return levels;
	}

	public void setCount(int val)
	{
		// The levels == null test forces the first build even when val equals the default count of
		// 0.
		if (count != val || levels == null)
		{
			count = val;
			buildLevels();
		}
	}

	/**
	 * Only the count is carried over; the copy's flags start false.
	 */
	public ChartLevels copy()
	{
		ChartLevels copy = new ChartLevels();
		copy.setCount(count);
		return copy;
	}

	private int count;

	public int getCount()
	{
		return count;
	}

	private boolean flag1, flag2, flag3;

	public void setFlag1(boolean val)
	{
		flag1 = val;
	}

	public boolean isFlag1()
	{
		return flag1;
	}

	public void setFlag2(boolean val)
	{
		flag2 = val;
	}

	public boolean isFlag2()
	{
		return flag2;
	}

	public void setFlag3(boolean val)
	{
		flag3 = val;
	}

	public boolean isFlag3()
	{
		return flag3;
	}

	public Object clone() throws java.lang.CloneNotSupportedException
	{
		return this.copy();
	}

}
