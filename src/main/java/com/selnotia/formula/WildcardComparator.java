/*
 * Compares its own value against a cell operand and returns a negative number, zero or a positive
 * number. Numbers, booleans and errors compare by number. Text is matched with the '?', '*' and
 * '~' wildcards by matchPattern when the options are compiled or literal; otherwise it is ordered
 * by the sheet column's compareRanges, with the sign reversed.
 */
package com.selnotia.formula;

import com.selnotia.math.ByteConverter;

class WildcardComparator extends com.selnotia.util.CellValue
{
	private CriteriaState options;

	WildcardComparator(CriteriaState options)
	{
		this.options = options;
	}

	public int compareCell(com.selnotia.util.CellValue operand,
			com.selnotia.util.EngineContext ctx)
	{
		if (isNumber())
			return ByteConverter.compare(number, operand.number);

		if (isText())
		{
			com.selnotia.util.TextBuffer valueArg;
			// With ignoreCase on, the operand is written out as text, so a non-text operand is
			// compared by its formatted text.
			if (options.isIgnoreCase())
			{
				com.selnotia.util.TextBuffer dst;
				valueArg = dst = new com.selnotia.util.TextBuffer();
				operand.writeText(dst, com.selnotia.util.FormatEnv.of(ctx));
			}
			else
				valueArg = operand.text;

			// Literal options pass wholeMatch true, which lets a pattern that runs out before the
			// text still count as a match.
			if (options.isCompiled() || options.isLiteral())
				return matchPattern(text, valueArg, 0, 0, ctx, options.isLiteral());
			else
				return options.getSheet().getColumnAt(options.getIndex())
						.compareRanges(text.chars, 0, text.length, valueArg.chars, 0, valueArg.length(), true) * -1;
		}

		if (isBoolean() || isError())
		{
			if (number < operand.number)
				return -1;
			else if (number <= operand.number)
				return 0;
			else
				return 1;
		}

		// Values of no other kind compare equal.
		return 0;
	}

	// compare 2 strings accounting for wildcard symbols '?', '*'

	private int matchPattern(com.selnotia.util.TextBuffer pattern, com.selnotia.util.TextBuffer str,
			int p_i, int s_i, com.selnotia.util.EngineContext ctx, boolean wholeMatch)
	{
		boolean star = true;

		com.selnotia.util.UnicodeBlocks sorter = ctx.getResources();
		int pc = pattern.length;
		int l2 = str.length;

		// An empty pattern matches only empty text, and empty text gives 1 against any non-empty
		// pattern.
		if (pc == 0)
			return l2 != 0 ? -1 : 0;
		if (l2 == 0)
			return 1;

		// Characters are compared after mapping through the sorter's charWithFlags and masking
		// with these flags.
		int flags = com.selnotia.util.UnicodeBlocks.computeFlags(true, false);
		do
		{
			int s1 = sorter.charWithFlags(pattern.chars[p_i]) & flags;
			int s2 = sorter.charWithFlags(str.chars[s_i]) & flags;
			char c1 = (char) s1;

			// A '~' before '?' or '*' makes that character literal: star goes false, so the next
			// round compares it as a plain character.
			if (c1 == '~' && p_i < pc - 1
					&& (pattern.chars[p_i + 1] == '?' || pattern.chars[p_i + 1] == '*'))
			{
				p_i++;
				star = false;
			}
			else if (c1 == '~' && p_i < pc - 1 && pattern.chars[p_i + 1] != '?'
					&& pattern.chars[p_i + 1] != '*' && pattern.chars[p_i + 1] != '~')
			{
				// A '~' before any other character except '~' is dropped; a '~' at the end of the
				// pattern is compared as itself.
				p_i++;
			}
			else if (c1 == '?' && star)
			{
				// A '?' takes any one character.
				p_i++;
				s_i++;
			}
			else if (c1 == '*' && star)
			{
				// each '?' following the '*' consumes one character
				while (p_i < pc - 1 && pattern.chars[p_i + 1] == '?')
				{
					p_i++;
					s_i++;
				}
				// More '?' after a '*' than there is text left gives 1.
				if (s_i > l2)
					return 1;
				// A '*' that ends the pattern matches the rest of the text.
				if (p_i == pc - 1)
					return 0;
				s1 = sorter.charWithFlags(pattern.chars[p_i + 1]) & flags;
				// Tries each remaining position where the next pattern character matches, or every
				// position if that character is '~', and recurses: 'a*c' against 'abc' skips 'b'
				// and matches 'c' at index 2.
				while (s_i < l2)
				{
					s2 = sorter.charWithFlags(str.chars[s_i]) & flags;
					if ((s1 == s2 || pattern.chars[p_i + 1] == '~')
							&& matchPattern(pattern, str, p_i + 1, s_i, ctx,
									wholeMatch) == 0)
						return 0;
					s_i++;
				}
				return 1;
			}
			else if (s1 != s2)
				return s1 <= s2 ? -1 : 1;
			else
			{
				// A doubled '~' matches a single '~' in the text, and star is set again after any
				// matched character.
				if (c1 == '~' && p_i < pc - 1 && pattern.chars[p_i + 1] == '~')
					p_i++;
				p_i++;
				s_i++;
				star = true;
			}

			// pattern exhausted
			if (p_i == pc)
				return s_i == l2 || wholeMatch ? 0 : -1;

		}
		while (s_i != l2);

		// When the text is used up, one unescaped '*' left in the pattern still matches; any other
		// leftover pattern gives 1.
		if (p_i == pc - 1
				&& (char) (sorter.charWithFlags(pattern.chars[p_i]) & flags) == '*' && star)
			return 0;

		return 1;
	}

}
