package com.selnotia.util;

/**
 * Walks the set bits of a flag word from the lowest up. nextBit numbers the bits from 1: the
 * lowest bit (value 1) is bit 1.
 */
public class BitIterator
{
	private int remaining;

	public BitIterator(int flags)
	{
		this.remaining = flags;
	}

	public boolean hasNext()
	{
		return remaining != 0;
	}

	public int nextBit()
	{
		int bit = Integer.numberOfTrailingZeros(remaining);
		remaining &= remaining - 1;
		return bit + 1;
	}
}
