package com.selnotia.style;

/**
 * Gives format objects the palette that their indexed colours are read from.
 */
public interface StrategyRegistry
{
	IndexedPalette getPalette();
}
