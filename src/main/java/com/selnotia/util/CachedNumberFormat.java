/*
 * Builds, for one options key and locale id, the characters and fixed texts that number format
 * codes use, and keeps one instance per key and locale. The constructor creates every writer and
 * text, then replaces the era, am/pm, local date and time writers with U+FFFD when the locale's
 * sort flag is clear. Only after that does it call initTokens, which reads those writers to fill
 * two token buffers. getCached looks first in the engine context and then in a cache shared across
 * threads. It builds a new instance only when neither of them holds one.
 */
package com.selnotia.util;

public class CachedNumberFormat extends CellRef
{

	/**
	 * Holds nine entries: eight color names at indices 0 to 7, then the generic "Color" at index
	 * 8.
	 */
	public ConstText[] colorNames = new ConstText[9];

	/**
	 * The three two-character operators sit at indices 0 to 2, ahead of the three single-character
	 * ones.
	 */
	public ConstText[] conditionStrings = new ConstText[6];

	public CellWriter sectionSep;

	public ConstText amPmText;

	public ConstText apText;

	public ConstText generalText;

	public CellWriter digitZero;

	public CellWriter digitHash;

	public CellWriter digitSpace;

	public CellWriter exponentE;

	public CellWriter percentSign;

	public CellWriter slashSign;

	public CellWriter quoteSign;

	public CellWriter textAt;

	public CellWriter repeatStar;

	public CellWriter skipUnderscore;

	public CellWriter bracketOpen;

	public CellWriter bracketClose;

	public CellWriter yearY;

	public CellWriter monthM;

	public CellWriter dayD;

	public CellWriter hourH;

	public CellWriter minuteM;

	public CellWriter secondS;

	public CellWriter eraG;

	public CellWriter eraE;

	public CellWriter amPmA;

	public CellWriter localDayChar;

	public CellWriter localYearChar;

	public CellWriter localMonthChar;

	public CellWriter localWeekdayChar;

	public CellWriter localHourChar;

	public CellWriter localSecondChar;

	public CellWriter buddhistEra;

	public CellWriter timeT;
	/**
	 * The quarter and week parts of a date, which this format set does not have (U+FFFD).
	 */
	public CellWriter quarterSymbol;
	public CellWriter weekOfMonthSymbol;
	public CellWriter weekOfYearSymbol;

	public TextBuffer tokens;
	public TextBuffer conditionTokens;

	/**
	 * Drawn once from nextId when the class loads; passed to super and used as the type in the
	 * context lookup of getCached.
	 */
	private static int numberFormatType = nextId();

	/**
	 * Shared by every thread; getCached reads it and adds to it only inside synchronized (cache).
	 */
	private static CellRefList cache = new CellRefList(4);

	protected CachedNumberFormat(EngineContext context, FormatOptions fo)
	{
		// The options key and locale id given here are the pair that findByRowCol matches in
		// getCached.
		super(numberFormatType, fo.optionsKey, fo.localeId);

		conditionStrings[0] = new ConstText(context, "<=");
		conditionStrings[1] = new ConstText(context, ">=");
		conditionStrings[2] = new ConstText(context, "<>");
		conditionStrings[3] = new ConstText(context, "<");
		conditionStrings[4] = new ConstText(context, "=");
		conditionStrings[5] = new ConstText(context, ">");

		amPmText = new ConstText(context, "AM/PM");
		apText = new ConstText(context, "A/P");

		digitZero = new CellWriter(context, '0');
		digitHash = new CellWriter(context, '#');
		digitSpace = new CellWriter(context, '?');
		exponentE = new CellWriter(context, 'E');
		percentSign = new CellWriter(context, '%');
		slashSign = new CellWriter(context, '/');
		quoteSign = new CellWriter(context, '"');
		textAt = new CellWriter(context, '@');
		repeatStar = new CellWriter(context, '*');
		skipUnderscore = new CellWriter(context, '_');
		bracketOpen = new CellWriter(context, '[');
		bracketClose = new CellWriter(context, ']');
		yearY = new CellWriter(context, 'y');
		monthM = new CellWriter(context, 'm');
		dayD = new CellWriter(context, 'd');
		hourH = new CellWriter(context, 'h');
		// Holds the same 'm' as monthM, so the character alone does not tell minute from month.
		minuteM = new CellWriter(context, 'm');
		secondS = new CellWriter(context, 's');
		eraG = new CellWriter(context, 'g');
		eraE = new CellWriter(context, 'e');
		amPmA = new CellWriter(context, 'a');
		localDayChar = new CellWriter(context, '\u0e14');
		localYearChar = new CellWriter(context, '\u0e27');
		localMonthChar = new CellWriter(context, '\u0e1b');
		localWeekdayChar = new CellWriter(context, '\u0e0a');
		localHourChar = new CellWriter(context, '\u0e19');
		localSecondChar = new CellWriter(context, '\u0e17');
		buddhistEra = new CellWriter(context, 'b');
		timeT = new CellWriter(context, 't');

		// When the locale's sort flag is clear, the era, am/pm, local date and time writers are
		// all replaced with U+FFFD, which the format parsers take as a letter this locale lacks.
		if (LocaleIdUtil.isSortFlagClear(fo.localeId))
		{
			eraG = new CellWriter(context, '\ufffd');
			eraE = new CellWriter(context, '\ufffd');
			amPmA = new CellWriter(context, '\ufffd');
			localDayChar = new CellWriter(context, '\ufffd');
			localYearChar = new CellWriter(context, '\ufffd');
			localMonthChar = new CellWriter(context, '\ufffd');
			localWeekdayChar = new CellWriter(context, '\ufffd');
			localHourChar = new CellWriter(context, '\ufffd');
			localSecondChar = new CellWriter(context, '\ufffd');
			buddhistEra = new CellWriter(context, '\ufffd');
			timeT = new CellWriter(context, '\ufffd');
		}

		generalText = new ConstText(context, "General");
		colorNames[0] = new ConstText(context, "Black");
		colorNames[1] = new ConstText(context, "Blue");
		colorNames[2] = new ConstText(context, "Cyan");
		colorNames[3] = new ConstText(context, "Green");
		colorNames[4] = new ConstText(context, "Magenta");
		colorNames[5] = new ConstText(context, "Red");
		colorNames[6] = new ConstText(context, "White");
		colorNames[7] = new ConstText(context, "Yellow");
		colorNames[8] = new ConstText(context, "Color");

		sectionSep = new CellWriter(context, ';');
		quarterSymbol = new CellWriter(context, '\ufffd');
		weekOfMonthSymbol = new CellWriter(context, '\ufffd');
		weekOfYearSymbol = new CellWriter(context, '\ufffd');

		// Must come last: initTokens tests each writer's ch for U+FFFD, so it has to run after the
		// sort-flag swap and after every writer exists.
		initTokens(fo);
	}

	protected void initTokens(FormatOptions fo)
	{
		// Each call builds new buffers and replaces any earlier ones.
		tokens = new TextBuffer();
		tokens.append(bracketOpen);
		tokens.append(quoteSign);
		tokens.append(repeatStar);
		tokens.append(skipUnderscore);
		tokens.append(fo.dateSeparator);
		// Only the first character of "General", 'G', is taken; the same holds below for the am/pm
		// designator, "AM/PM" and the currency symbol.
		tokens.append(generalText.chars[0]);
		tokens.append(sectionSep);

		// Built from tokens as it stands after its first seven appends, before the digit and
		// number symbols are added to tokens.
		conditionTokens = new TextBuffer(tokens);
		conditionTokens.append(fo.timeSeparator);
		conditionTokens.append(fo.fractionSeparator);
		conditionTokens.append(fo.amPmDesignator.chars[0]);
		conditionTokens.append(amPmText.chars[0]);

		conditionTokens.append(hourH);
		conditionTokens.append(minuteM);
		conditionTokens.append(secondS);
		conditionTokens.append(yearY);
		conditionTokens.append(monthM);
		conditionTokens.append(dayD);
		// A writer that holds U+FFFD is skipped. With the sort flag clear, only h, m, s, y, m and
		// d are appended here, with 'm' appearing twice.
		if (eraG.ch != '\ufffd')
			conditionTokens.append(eraG);
		if (eraE.ch != '\ufffd')
			conditionTokens.append(eraE);
		if (amPmA.ch != '\ufffd')
			conditionTokens.append(amPmA);
		if (localDayChar.ch != '\ufffd')
			conditionTokens.append(localDayChar);
		if (localYearChar.ch != '\ufffd')
			conditionTokens.append(localYearChar);
		if (localMonthChar.ch != '\ufffd')
			conditionTokens.append(localMonthChar);
		if (localWeekdayChar.ch != '\ufffd')
			conditionTokens.append(localWeekdayChar);
		if (localHourChar.ch != '\ufffd')
			conditionTokens.append(localHourChar);
		if (localSecondChar.ch != '\ufffd')
			conditionTokens.append(localSecondChar);
		if (buddhistEra.ch != '\ufffd')
			conditionTokens.append(buddhistEra);

		tokens.append(digitZero);
		tokens.append(digitHash);
		tokens.append(digitSpace);
		tokens.append(percentSign);
		tokens.append(exponentE);
		tokens.append(slashSign);
		tokens.append(textAt);
		tokens.append(fo.decimalSeparator);
		tokens.append(fo.groupSeparator);
		tokens.append(fo.currencySymbol.chars[0]);
		// Goes into conditionTokens, not tokens, even though it follows the numeric symbols.
		if (timeT.ch != '\ufffd')
			conditionTokens.append(timeT);
	}

	static public CachedNumberFormat getCached(EngineContext context, FormatOptions fo)
	{
		CachedNumberFormat cnf;
		// A null context skips both the per-context lookup and recycleRef, and goes straight to
		// the shared cache.
		CellRef ref = context != null ? context.obtainRef(numberFormatType, fo.optionsKey, fo.localeId) : null;

		if (ref == null)
		{
			// The lookup and the add happen under one lock, so two threads asking for the same key
			// and locale end up with the same instance.
			synchronized (cache)
			{
				CachedNumberFormat foundNf = (CachedNumberFormat) cache.findByRowCol(fo.optionsKey, fo.localeId);

				if (foundNf == null)
				{
					cnf = new CachedNumberFormat(context, fo);
					cache.add(cnf);
				}
				else
					cnf = foundNf;
			}
			// Hands the found or new instance to the context.
			if (context != null)
				context.recycleRef(cnf);
		}
		else
			cnf = (CachedNumberFormat) ref;
		return cnf;
	}
}
