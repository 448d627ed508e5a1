/*
 * Compares and hashes char ranges by mapping each char to 32-bit collation elements from a
 * CharRangeSet's weight tables, resolving multi-char contractions and multi-element expansions.
 * nextElement and previousElement walk a CharCollationIterator either way, while nextInt and
 * previousInt walk a SortKeyBuffer that collectElements filled beforehand. Comparisons check the
 * low 17 bits, then the 0x03FE0000 field, then the 0x7C000000 field, skipping zeros at each level.
 * sourceIter, targetIter and elementBuf are per-instance cursors that every call resets, so calls
 * on one instance must not overlap.
 */
package com.selnotia.util;

public class RuleBasedCollator extends CacheEntry implements TextCollator
{
	/**
	 * Elements gathered ahead of time so compareKeys can re-read them once per level:
	 * buffer[0..limit) is filled, position is the read cursor, and current is the last element
	 * read or 0 when exhausted.
	 */
	public static class SortKeyBuffer
	{
		public int[] buffer;
		public int position;
		public int limit;
		public int current;
		public SortKeyBuffer() { }
		
		/**
		 * Refills the buffer from rbc.sourceIter, whose source must already be set; limit restarts
		 * at 0, dropping earlier contents. With stopOnBoundary it returns true at the first
		 * element whose low 26 bits equal those of the '?' or '*' weight, without storing that
		 * element; otherwise it returns false when the chars run out.
		 */
		public boolean collectUntil(RuleBasedCollator rbc, boolean stopOnBoundary)
		{
			int boundMask = 0x03ffffff;
			int upperBound = rbc.latin1Weights['?'] & boundMask;
			int lowerBound = rbc.latin1Weights['*'] & boundMask;
			 
			CharCollationIterator csnt_c = rbc.sourceIter;  
			// csnt_c.end is an absolute index, start plus length; storage starts at twice that and
			// grows by end slots when expansions overflow it, e.g. end 4 gives 8 slots, then 12.
			if (buffer == null || (buffer.length < csnt_c.end))
			{
				buffer = new int[2*csnt_c.end];
			}
			limit = 0;
			csnt_c.reset();
			while (rbc.nextElement(csnt_c))
			{
				if (stopOnBoundary)
				{
					int component = csnt_c.current & boundMask;
					if (component == upperBound || component == lowerBound)
					{
						return true;
					}
				}
				if (limit >= buffer.length)
				{
					int[] tmp_b = new int[limit + csnt_c.end];
					System.arraycopy(buffer, 0, tmp_b, 0, limit);
					buffer = tmp_b;
				}
				buffer[limit++] = csnt_c.current;
			}
			return false;
		}
		
		public void reset()
		{
			position = 0;
			current = 0;
		}
		
		/**
		 * previousInt reads buffer[position] and then decrements, so backward reading starts at
		 * the last stored element and ends below 0.
		 */
		public void resetToEnd()
		{
			position = limit - 1;
			current = 0;
		}
	}
	
	
	/**
	 * Cursor over chars[start..end) plus a pending slice of tables.expansions bounded by expIndex
	 * and expEnd; current holds the element just produced, or 0 once exhausted or after a reset.
	 */
	public static class CharCollationIterator
	{
		public char[] chars;
		public int pos;
		public int start;
		public int end;
		public int expIndex;
		public int expEnd;
		public int current;
		public CharCollationIterator() {	}
	
		/**
		 * limit is a length: start 3 with limit 5 gives end 8. The cursor is not moved, so reset
		 * or resetToEnd must follow.
		 */
		public void setSource(char[] chars, int start, int limit)
		{
			this.chars = chars;
			this.start = start;
			end = start + limit;
		}
		
		public void reset()
		{
			expIndex = expEnd = 0;
			pos = start;
			current = 0;
		}
		
		public void resetToEnd()
		{
			expIndex = expEnd = 0;
			// previousElement reads chars[pos] and then decrements, so the backward walk starts at
			// the last char and stops once pos drops below start.
			pos = end - 1;
			current = 0;
		}
	}
	
	// Data members and initialization	
	// CRC-16 nibble table used by hashString
	protected static int[] crcTable = 
	{
		0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800,
		0xE401, 0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
	};	
	
	/**
	 * With tableId 0, initialize sets nothing, leaving tables and all three cursors null.
	 */
	protected RuleBasedCollator(int hash, CacheOwner cacheOwner, int tableId, int tableFlags)
	{
		super(hash, tableId, tableFlags);
		initialize(cacheOwner, tableId, tableFlags);
	}
	
	/**
	 * The result has no tables until initialize runs again with a non-zero id, as create does.
	 */
	protected RuleBasedCollator()
	{
		this(defaultStrength, null, 0, 0);
	}
	
	/**
	 * Builds fresh cursors and copies the common lookup arrays out of tables so nextElement can
	 * index them directly; a later call replaces all of them.
	 */
	public void initialize(CacheOwner cacheOwner, int tableId, int tableFlags)
	{
		// Look up the weight tables for this id
		this.tableId = tableId;
		this.tableFlags = tableFlags;
		if (tableId != 0)
		{
			tables = CharRangeSet.getInstance(cacheOwner, tableId);
			sourceIter = new CharCollationIterator();
			targetIter = new CharCollationIterator();
			elementBuf = new SortKeyBuffer();
			latin1Weights = tables.latin1Weights;
			rangeWeights = tables.rangeWeights; 
			rangeStart = tables.rangeStart;
			rangeEnd = tables.rangeEnd;
		}
	}
	
	public static RuleBasedCollator create(CacheOwner cacheOwner, int tableId, int tableFlags)
	{
		RuleBasedCollator collator = new RuleBasedCollator();
		collator.initialize(cacheOwner, tableId, tableFlags);
		return collator; 
	}
	
	public final boolean collectElements(char[] chars, int limit, boolean stopOnBoundary)
	{
		return this.collectElements(chars, 0, limit, stopOnBoundary);
	}

	/**
	 * Fills elementBuf from chars[start..start+limit) for compareKeys; true means a boundary
	 * element stopped collection early.
	 */
	public boolean collectElements(char[] chars, int start, int limit, boolean stopOnBoundary)
	{
		sourceIter.setSource(chars, start, limit);
		return elementBuf.collectUntil(this, stopOnBoundary);
	}
	
	public final int compareKeys(char[] chars, int limit, boolean fullTertiary)
	{
		return this.compareKeys(chars, 0, limit, fullTertiary);
	}
	
	/**
	 * Compares chars[start..start+limit) against the elements last stored in elementBuf, so
	 * collectElements must run first and nothing may refill the buffer before this returns.
	 * Positive means the chars sort after the buffer, negative before, and 0 equal at every level
	 * checked; non-zero results are weight differences, not just ±1.
	 */
	public int compareKeys(char[] chars, int start, int limit, boolean fullTertiary)
	{
		sourceIter.setSource(chars, start, limit);
		sourceIter.reset();
		elementBuf.reset();
		while (nextElement(sourceIter))
		{
			sourceIter.current &= 0x0001ffff;
			if (sourceIter.current != 0)
			{
				while (true)
				{
					// Buffer elements with zero low 17 bits are skipped; running out while the
					// chars still hold a non-zero one makes the chars sort after, hence 1.
					if (!nextInt(elementBuf))
					{
						return 1;
					}
					elementBuf.current &= 0x0001ffff;
					if (elementBuf.current != 0)
					{
						break;
					}
				}
				if (sourceIter.current != elementBuf.current)
				{
					return sourceIter.current - elementBuf.current;
				}
			}
		}
		// The chars are exhausted; a non-zero primary left in the buffer means the chars sort
		// first.
		while (nextInt(elementBuf))
		{
			if ((elementBuf.current & 0x0001ffff) != 0)
			{
				return -1;
			}
		}
		// Secondaries are compared last-to-first when secondaryDirection is 1, otherwise
		// first-to-last; a reader returning 0 means that side is exhausted.
		if (tables.secondaryDirection == 1)
		{
			// Backward secondary order
			sourceIter.resetToEnd();
			elementBuf.resetToEnd();
			int sourceSecondary, bufSecondary;
			while ((sourceSecondary = previousSecondary(sourceIter)) != 0)
			{
				if ((bufSecondary = previousSecondary(elementBuf)) != sourceSecondary)
				{
					return sourceSecondary - bufSecondary;
				}
			}
			if (previousSecondary(elementBuf) != 0)
			{
				return -1;
			}
		}
		else
		{	
			sourceIter.reset();
			elementBuf.reset();
			int sourceSecondary, bufSecondary;
			while ((sourceSecondary = nextSecondary(sourceIter)) != 0)
			{
				if ((bufSecondary = nextSecondary(elementBuf)) != sourceSecondary)
				{
					return sourceSecondary - bufSecondary;
				}
			}
			if (nextSecondary(elementBuf) != 0)
			{
				return -1;
			}
		}
		// With fullTertiary both sides pass through RangeSetBase.mapTertiary first, and a mapped 0
		// ends the loop just as an exhausted side does.
		if (fullTertiary)
		{
			sourceIter.reset();
			elementBuf.reset();
			int sourceTertiary, bufTertiary;
			while ((sourceTertiary = RangeSetBase.mapTertiary(nextTertiary(sourceIter))) != 0)
			{
				if ((bufTertiary = RangeSetBase.mapTertiary(nextTertiary(elementBuf))) != sourceTertiary)
				{
					return sourceTertiary - bufTertiary;
				}
			}
			if (RangeSetBase.mapTertiary(nextTertiary(elementBuf)) != 0)
			{
				return -1;
			}
		}
		else
		{
			sourceIter.reset();
			elementBuf.reset();
			int sourceTertiary, bufTertiary;
			while ((sourceTertiary = nextTertiary(sourceIter)) != 0)
			{
				if ((bufTertiary = nextTertiary(elementBuf)) != sourceTertiary)
				{
					return sourceTertiary - bufTertiary;
				}
			}
			if (nextTertiary(elementBuf) != 0)
			{
				return -1;
			}
		}
		return 0;
	}
	
	public final int compareStrings(char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary)
	{
		return compareRanges(source, 0, sourceLimit, target, 0, targetLimit, fullTertiary);
	}
	
	/**
	 * Hashes only the low 17 bits of each element, including elements where they are 0. Each value
	 * is fed as four bytes from the top down, each byte low nibble then high nibble through
	 * crcTable; e.g. 0x00010203 feeds bytes 00, 01, 02, 03.
	 */
	public int hashString(char[] chars, int limit)
	{
		int hash = 0;
		sourceIter.setSource(chars, 0, limit);
		sourceIter.reset();
		while (nextElement(sourceIter))
		{
			for (int i = 0; i < 4; i++)
			{
				int k = (((sourceIter.current & 0x0001ffff) >>> (8*(3 - i))) & 0xff);
				int j = (((hash >> 4) & 0x0fff) ^ crcTable[(hash & 0x0f)]) ^ crcTable[(k & 0x0f)];
				hash = (((j >> 4) & 0x0fff) ^ crcTable[(j & 0x0f)]) ^ crcTable[((k >> 4) & 0x0f)];
			}
		}
		// The CRC stays within 16 bits, so this adds the length as the top byte; only the low 8
		// bits of limit survive the shift, e.g. limits 5 and 261 both add 0x05000000.
		hash |= (limit << 24);
		return hash;
	}
	
	
	/**
	 * Same three levels as compareKeys, but against a second range read live through targetIter.
	 * Returns 1 if the target runs out of non-zero primaries first and -1 if the source does;
	 * otherwise it returns the first weight difference, or 0.
	 */
	public int compareRanges(char[] source, int sourceStart, int sourceLimit, char[] target, int targetStart, int targetLimit, boolean fullTertiary)
	{
		sourceIter.setSource(source, sourceStart, sourceLimit);
		targetIter.setSource(target, targetStart, targetLimit);
		sourceIter.reset();
		targetIter.reset();
		int sourceResult = 1;
		while (nextElement(sourceIter))
		{
			sourceIter.current &= 0x0001ffff;
			if (sourceIter.current != 0)
			{
				while (true)
				{
					if (!nextElement(targetIter))
					{
						return sourceResult;
					}
					targetIter.current &= 0x0001ffff;
					if (targetIter.current != 0)
					{
						break;
					}
				}
				if (sourceIter.current != targetIter.current)
				{
					return sourceIter.current - targetIter.current;
				}
			}
		}
		while(true)
		{
			if (!nextElement(targetIter))
			{
				break;
			}
			if ((targetIter.current & 0x0001ffff) != 0)
			{
				sourceResult = -1;
				return sourceResult;
			}
		}
		// process secondaries
		if (tables.secondaryDirection == 1)
		{
			// Backward secondary order
			sourceIter.resetToEnd();
			targetIter.resetToEnd();
			int sourceSecondary, targetSecondary;
			while ((sourceSecondary = previousSecondary(sourceIter)) != 0)
			{
				if ((targetSecondary = previousSecondary(targetIter)) != sourceSecondary)
				{
					return sourceSecondary - targetSecondary;
				}
			}
			if (previousSecondary(targetIter) != 0)
			{
				return -1;
			}
		}
		else
		{	
			sourceIter.reset();
			targetIter.reset();
			int sourceSecondary, targetSecondary;
			while ((sourceSecondary = nextSecondary(sourceIter)) != 0)
			{
				if ((targetSecondary = nextSecondary(targetIter)) != sourceSecondary)
				{
					return sourceSecondary - targetSecondary;
				}
			}
			if (nextSecondary(targetIter) != 0)
			{
				return -1;
			}
		}
		if (fullTertiary)
		{
			sourceIter.reset();
			targetIter.reset();
			int sourceTertiary, targetTertiary;
			while ((sourceTertiary = RangeSetBase.mapTertiary(nextTertiary(sourceIter))) != 0)
			{
				if ((targetTertiary = RangeSetBase.mapTertiary(nextTertiary(targetIter))) != sourceTertiary)
				{
					return sourceTertiary - targetTertiary;
				}
			}
			if (RangeSetBase.mapTertiary(nextTertiary(targetIter)) != 0)
			{
				return -1;
			}
		}
		else
		{
			sourceIter.reset();
			targetIter.reset();
			int sourceTertiary, targetTertiary;
			while ((sourceTertiary = nextTertiary(sourceIter)) != 0)
			{
				if ((targetTertiary = nextTertiary(targetIter)) != sourceTertiary)
				{
					return sourceTertiary - targetTertiary;
				}
			}
			if (nextTertiary(targetIter) != 0)
			{
				return -1;
			}
		}
		return 0;
	}
	 
	public final int compareWithStrength(int strength, char[] source, int sourceLimit, char[] target, int targetLimit, boolean fullTertiary)
	{
		return this.compareWithStrength(strength, source, 0, sourceLimit, target, 0, targetLimit, fullTertiary);		
	}
	
	/**
	 * Checks only the level chosen by strength: 0 for primaries, 1 for secondaries, 2 for
	 * tertiaries; the other levels are not compared. Any other strength returns 0 without reading
	 * either side.
	 */
	public int compareWithStrength(int strength, char[] source, int sourceStart, int sourceLimit, char[] target, int targetStart, int targetLimit, boolean fullTertiary)
	{
		sourceIter.setSource(source, sourceStart, sourceLimit);
		targetIter.setSource(target, targetStart, targetLimit);
		int sourceResult = 1;
		switch (strength)
		{
			case 0:
			{
				sourceIter.reset();
				targetIter.reset();
				while (nextElement(sourceIter))
				{
					sourceIter.current &= 0x0001ffff;
					if (sourceIter.current != 0)
					{
						while (true)
						{
							if (!nextElement(targetIter))
							{
								return sourceResult;
							}
							targetIter.current &= 0x0001ffff;
							if (targetIter.current != 0)
							{
								break;
							}
						}
						if (sourceIter.current != targetIter.current)
						{
							return sourceIter.current - targetIter.current;
						}
					}
				}
				while(true)
				{
					if (!nextElement(targetIter))
					{
						return 0;
					}
					if ((targetIter.current & 0x0001ffff) != 0)
					{
						sourceResult = -1;
						return sourceResult;
					}
				}
			}
			case 1:
			{
				if (tables.secondaryDirection == 1)
				{
					// Backward secondary order
					sourceIter.resetToEnd();
					targetIter.resetToEnd();
					int sourceSecondary, targetSecondary;
					while ((sourceSecondary = previousSecondary(sourceIter)) != 0)
					{
						if ((targetSecondary = previousSecondary(targetIter)) != sourceSecondary)
						{
							return sourceSecondary - targetSecondary;
						}
					}
					if (previousSecondary(targetIter) != 0)
					{
						return -1;
					}
				}
				else
				{	
					sourceIter.reset();
					targetIter.reset();
					int sourceSecondary, targetSecondary;
					while ((sourceSecondary = nextSecondary(sourceIter)) != 0)
					{
						if ((targetSecondary = nextSecondary(targetIter)) != sourceSecondary)
						{
							return sourceSecondary - targetSecondary;
						}
					}
					if (nextSecondary(targetIter) != 0)
					{
						return -1;
					}
				}
				break;
			}
			case 2:
			{
				if (fullTertiary)
				{
					sourceIter.reset();
					targetIter.reset();
					int sourceTertiary, targetTertiary;
					while ((sourceTertiary = RangeSetBase.mapTertiary(nextTertiary(sourceIter))) != 0)
					{
						if ((targetTertiary = RangeSetBase.mapTertiary(nextTertiary(targetIter))) != sourceTertiary)
						{
							return sourceTertiary - targetTertiary;
						}
					}
					if (RangeSetBase.mapTertiary(nextTertiary(targetIter)) != 0)
					{
						return -1;
					}
				}
				else
				{
					sourceIter.reset();
					targetIter.reset();
					int sourceTertiary, targetTertiary;
					while ((sourceTertiary = nextTertiary(sourceIter)) != 0)
					{
						if ((targetTertiary = nextTertiary(targetIter)) != sourceTertiary)
						{
							return sourceTertiary - targetTertiary;
						}
					}
					if (nextTertiary(targetIter) != 0)
					{
						return -1;
					}
				}
				break;
			}
		}
		return 0;
	}


	/**
	 * Returns the next non-zero secondary (bits 17–25), or 0 at the end. current runs one element
	 * ahead: after a reset it is 0, so the first call fetches, and later calls resume from what
	 * the previous call left there. An element with secondary 0x00400000 followed by one with zero
	 * low 17 bits and a non-zero secondary yields the second element's secondary, consuming both.
	 */
	public int nextSecondary(CharCollationIterator csnt_c)
	{
		int secondary;
		while (true)
		{
			if (csnt_c.current == 0)
			{
				if (!nextElement(csnt_c))
				{
					return 0;
				}
			}
			else
			{
				secondary = csnt_c.current & 0x03FE0000;
				if (nextElement(csnt_c))
				{
					if ((csnt_c.current & 0x0001ffff) == 0 && secondary == 0x00400000 && (csnt_c.current & 0x03FE0000) != 0)
					{
						secondary = csnt_c.current & 0x03FE0000;
						nextElement(csnt_c);
					}
				}
				if (secondary != 0)
				{
					break;
				}
			}
		}
		return secondary;
	}
	
	
	public int nextSecondary(SortKeyBuffer csnt_k)
	{
		int secondary;
		while (true)
		{
			if (csnt_k.current == 0)
			{
				if (!nextInt(csnt_k))
				{
					return 0;
				}
			}
			else
			{
				secondary = csnt_k.current & 0x03FE0000;
				if (nextInt(csnt_k))
				{
					if ((csnt_k.current & 0x0001ffff) == 0 && secondary == 0x00400000 && (csnt_k.current & 0x03FE0000) != 0)
					{
						secondary = csnt_k.current & 0x03FE0000;
						nextInt(csnt_k);
					}
				}
				if (secondary != 0)
				{
					break;
				}
			}
		}
		return secondary;
	}
	
	/**
	 * Backward secondary reader that returns 0 once past the start. After taking a non-zero
	 * secondary it steps back one; if that earlier element has zero low 17 bits and secondary
	 * 0x00400000, it is stepped over too, so the later element's secondary stands for both.
	 */
	public int previousSecondary(CharCollationIterator csnt_c)
	{
		int secondary;
		while (true)
		{
			if (csnt_c.current == 0)
			{
				if (!previousElement(csnt_c))
				{
					return 0;
				}
			}
			else
			{
				secondary = csnt_c.current & 0x03FE0000;
				if (previousElement(csnt_c))
				{
					if ((csnt_c.current & 0x0001ffff) == 0 && secondary != 0 && (csnt_c.current & 0x03FE0000) == 0x00400000)
					{
						previousElement(csnt_c);
					}
				}
				if (secondary != 0)
				{
					break;
				}
			}
		}
		return secondary;
	}
	

	public int previousSecondary(SortKeyBuffer csnt_k)
	{
		int secondary;
		while (true)
		{
			if (csnt_k.current == 0)
			{
				if (!previousInt(csnt_k))
				{
					return 0;
				}
			}
			else
			{
				secondary = csnt_k.current & 0x03FE0000;
				if (previousInt(csnt_k))
				{
					if ((csnt_k.current & 0x0001ffff) == 0 && secondary != 0 && (csnt_k.current & 0x03FE0000) == 0x00400000)
					{
						previousInt(csnt_k);
					}
				}
				if (secondary != 0)
				{
					break;
				}
			}
		}
		return secondary;
	}
	
	/**
	 * Returns the next non-zero value of bits 26–30, or 0 at the end. It consumes the same
	 * continuation element that nextSecondary merges, but keeps the first element's tertiary.
	 */
	public int nextTertiary(CharCollationIterator csnt_c)
	{
		int tertiary;
		while (true)
		{
			if (csnt_c.current == 0)
			{
				if (!nextElement(csnt_c))
				{
					return 0;
				}
			}
			else
			{
				tertiary = csnt_c.current;
				if (nextElement(csnt_c))
				{
					if ((csnt_c.current & 0x0001ffff) == 0 && (tertiary & 0x03FE0000) == 0x00400000 && (csnt_c.current & 0x03FE0000) != 0)
					{
						nextElement(csnt_c);
					}
				}
				tertiary &= 0x7C000000;
				if (tertiary != 0)
				{
					break;
				}
			}
		}
		return tertiary;
	}
	
	public int nextTertiary(SortKeyBuffer csnt_k)
	{
		int tertiary;
		while (true)
		{
			if (csnt_k.current == 0)
			{
				if (!nextInt(csnt_k))
				{
					return 0;
				}
			}
			else
			{
				tertiary = csnt_k.current;
				if (nextInt(csnt_k))
				{
					if ((csnt_k.current & 0x0001ffff) == 0 && (tertiary & 0x03FE0000) == 0x00400000 && (csnt_k.current & 0x03FE0000) != 0)
					{
						nextInt(csnt_k);
					}
				}
				tertiary &= 0x7C000000;
				if (tertiary != 0)
				{
					break;
				}
			}
		}
		return tertiary;
	}

	
	/**
	 * Sets csnt_c.current to the next element, returning false with current 0 once both the
	 * pending expansion and the chars are used up. A char's weight comes from latin1Weights below
	 * 256, from rangeWeights within rangeStart..rangeEnd inclusive, and otherwise from a page
	 * table. Bit 31 set means more work: bit 30 clear marks a contraction in tables.contractions,
	 * bit 30 set an expansion.
	 */
	public boolean nextElement(CharCollationIterator csnt_c)
	{	
		char nextChar;
		if (csnt_c.expIndex < csnt_c.expEnd)
		{
			csnt_c.current = tables.expansions[csnt_c.expIndex++];
		}
		else
		{
			if (csnt_c.pos >= csnt_c.end)
			{
				csnt_c.current = 0;
				return false;
			}
			char ch = csnt_c.chars[csnt_c.pos++];
			if (ch < 256)
			{
				csnt_c.current = latin1Weights[ch];
			}
			else if (ch <= rangeEnd && ch >= rangeStart)
			{
				csnt_c.current = rangeWeights[ch - rangeStart];
			}
			else
			{
				// Pages are 1024 chars: the top 6 bits pick the page and the low 10 bits the slot.
				// A missing page gives the char's default weight: its base letter, accent and case.
				int[] subTable = tables.pageWeights[ch >>> 10];	
				csnt_c.current = (subTable != null) ? subTable[ch & 0x3ff] :
											// No page table: take default weights
											RangeSetBase.defaultWeight(ch);
			}
			// High bit marks a contraction or expansion entry
			if ((csnt_c.current & 0x80000000) != 0)
			{
				if ((csnt_c.current & 0x40000000) == 0)
				{
					// The low 16 bits index the first contraction entry; nextChar is the char
					// after the one just read, or 0 past the end.
					int expIndex = csnt_c.current & 0x0000ffff;
					nextChar = (csnt_c.pos < csnt_c.end) ? csnt_c.chars[csnt_c.pos] : 0;
					// Scan contraction stack for possible matches
					char nextNextChar = 0xffff;
					while (true)
					{
						int nextWeight = tables.contractions[expIndex];
						if (nextWeight == 0xffff0000)
						{
							// Pop to default weight
							break;
						}
						// A low half of 0xffff marks a two-char candidate: the next word holds the
						// first char in its low half and the second in its high half, and both
						// must match. The char after next is read lazily, on the first candidate
						// whose first char matches.
						if ((nextWeight & 0x0000ffff) == 0x0000ffff) 
						{
							expIndex++;
							nextWeight = tables.contractions[expIndex];
							if ((nextWeight & 0x0000ffff) == nextChar)
							{
								if (nextNextChar == 0xffff)
								{
									nextNextChar = ((csnt_c.pos + 1 < csnt_c.end) ? 
																		  csnt_c.chars[csnt_c.pos + 1] : (char)0);
								}
								if ((nextWeight >>> 16) == nextNextChar)
								{
									// Match
									csnt_c.pos += 2;
									break;
								}
							}
						}
						else	
						{
							if ((nextWeight & 0x0000ffff) == nextChar) 
							{
								// Single char match
								csnt_c.pos++;
								break;
							}
						}
						// Follow link to the next entry
						expIndex = (nextWeight >>> 16);
					}	
					csnt_c.current = tables.contractions[expIndex + 1];
					return true;
				}
				// Expansion: iterate over its range in the expansion table
				csnt_c.expIndex = (csnt_c.current & 0x0000ffff);
				// Bits 16–20 give the count, at most 31: 0xC0030010 sets expIndex 16 and expEnd
				// 19, returns expansions[16] now, and returns 17 and 18 on the next two calls.
				csnt_c.expEnd = csnt_c.expIndex + ((csnt_c.current & 0x001f0000) >>> 16);
				csnt_c.current = tables.expansions[csnt_c.expIndex++];
			}
		}
		return true;
	}


	/**
	 * At limit it sets current to 0 and returns false, the same end signal nextElement gives.
	 */
	public boolean nextInt(SortKeyBuffer csnt_k)
	{
		if (csnt_k.position >= csnt_k.limit)
		{
			csnt_k.current = 0;
			return false;
		}
		csnt_k.current = csnt_k.buffer[csnt_k.position++];
		return true;
	}

	
	/**
	 * Mirror of nextElement: reads chars[pos] and then moves pos down, so it needs resetToEnd and
	 * ends once pos is below start. Contractions are matched against the preceding chars, nearest
	 * first, in the same table.
	 */
	public boolean previousElement(CharCollationIterator csnt_c)
	{
		char nextChar;
		
		if (csnt_c.expIndex > csnt_c.expEnd)
		{
			csnt_c.current = tables.expansions[csnt_c.expIndex--];
		}
		else
		{
			if (csnt_c.pos < csnt_c.start)
			{
				csnt_c.current = 0;
				return false;
			}
			char ch = csnt_c.chars[csnt_c.pos--];
			if (ch < 256)
			{
				csnt_c.current = latin1Weights[ch];
			}
			else if (ch <= rangeEnd && ch >= rangeStart)
			{
				csnt_c.current = rangeWeights[ch - rangeStart];
			}
			else
			{
				int[] subTable = tables.pageWeights[ch >>> 10];	
				csnt_c.current = (subTable != null) ? subTable[ch & 0x3ff] :
											// No page table: take default weights
											RangeSetBase.defaultWeight(ch);
			}
			// High bit marks a contraction or expansion entry
			if ((csnt_c.current & 0x80000000) != 0)
			{
				if ((csnt_c.current & 0x40000000) == 0)
				{
					int expIndex = csnt_c.current & 0x0000ffff;
					nextChar = (csnt_c.pos >= csnt_c.start) ? csnt_c.chars[csnt_c.pos] : 0;
					// Scan contraction stack for possible matches
					char nextNextChar = 0xffff;
					while (true)
					{
						int nextWeight = tables.contractions[expIndex];
						if (nextWeight == 0xffff0000)
						{
							// Pop to default weight
							break;
						}
						if ((nextWeight & 0x0000ffff) == 0x0000ffff) 
						{
							expIndex++;
							nextWeight = tables.contractions[expIndex];
							if ((nextWeight & 0x0000ffff) == nextChar)
							{
								if (nextNextChar == 0xffff)
								{
									nextNextChar = ((csnt_c.pos - 1 >= csnt_c.start) ? 
													 csnt_c.chars[csnt_c.pos - 1] : (char)0);
								}
								if ((nextWeight >>> 16) == nextNextChar)
								{
									// Match
									csnt_c.pos -= 2;
									break;
								}
							}
						}
						else	
						{
							if ((nextWeight & 0x0000ffff) == nextChar) 
							{
								// Single char match
								csnt_c.pos--;
								break;
							}
						}
						// Follow link to the next entry
						expIndex = (nextWeight >>> 16);
					}	
					csnt_c.current = tables.contractions[expIndex + 1];
					return true;
				}
				// Expansion: iterate backwards over its range in the expansion table
				csnt_c.expEnd = (csnt_c.current & 0x0000ffff) - 1;
				// Walks the slice from its last element down: start 16 with count 3 sets expEnd 15
				// and expIndex 18, returning expansions[18] now, then 17 and 16.
				csnt_c.expIndex = csnt_c.expEnd + ((csnt_c.current & 0x001f0000) >>> 16);
				csnt_c.current = tables.expansions[csnt_c.expIndex--];
			}
		}
		return true;
	}

	public boolean previousInt(SortKeyBuffer csnt_k)
	{
		if (csnt_k.position < 0)
		{
			csnt_k.current = 0;
			return false;
		}
		csnt_k.current = csnt_k.buffer[csnt_k.position--];
		return true;
	}
	  
	public static int defaultStrength()
	{
		return defaultStrength;
	}

	/**
	 * Computed once by nextHash() at class initialisation; the no-arg constructor passes it as the
	 * hash, so every collator from create gets the same value.
	 */
	private static int defaultStrength = nextHash();
  
	// Specific data (Collator type specific)
	public CharRangeSet tables;
	public CharCollationIterator sourceIter;
	public CharCollationIterator targetIter;
	public SortKeyBuffer elementBuf;
	/**
	 * The code of the weight tables and the flags they were asked for with.
	 */
	protected int tableId;
	protected int tableFlags;
	/**
	 * Copied from tables by initialize; rangeWeights is indexed by ch - rangeStart, for rangeStart
	 * <= ch <= rangeEnd.
	 */
	public int[] latin1Weights;
	public int[] rangeWeights;
	public char rangeStart, rangeEnd;
}
