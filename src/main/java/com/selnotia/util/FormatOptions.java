package com.selnotia.util;

/**
 * Number format with the locale options that number text is parsed and written with: the
 * separators and symbols of the locale, the formula separators and the parse flags. The
 * options are filled by the factory that builds them for a locale and version.
 */
public class FormatOptions extends NumberFormatter {

	public int localeId;

	public int lcid;

	public int useLocale;

	public int optionsKey;

	public int parseFlags;

	public int dateFlags;

	public int calendarType;

	public LocaleInfo locale;

	public CellWriter decimalSeparator;

	public CellWriter groupSeparator;

	public CellWriter dateSeparator;

	public CellWriter timeSeparator;

	public CellWriter fractionSeparator;

	public CellWriter escape;

	public CellWriter argSeparator;

	public CellWriter listSeparator;

	public CellWriter rowSeparator;

	public CellWriter numberFormat;

	public CellWriter defaultWriter;

	public char[] separatorChars;

	public ConstText amPmDesignator;

	public ConstText amPmMarker;

	public ConstText amPmText;

	public ConstText currencySymbol;

	public ConstText funcPrefix;

	/**
	 * The locale's entry flags: the level (1 or 2) and the yes and left flags of its packed
	 * locale data.
	 */
	public int level;

	public boolean yesFlag;

	public boolean leftFlag;

	/**
	 * Text of a format that failed to parse; it is written back as it was.
	 */
	public TextBuffer text;

	private boolean used;

	public FormatOptions() {
	}

	/**
	 * Options built for a locale id and a second id (lcid); version names the kind of locale
	 * data, and is not kept in the options.
	 */
	protected FormatOptions(int version, int localeId, int lcid) {
		this.localeId = localeId;
		this.lcid = lcid;
	}

	/**
	 * A new version number for a kind of locale data; one counter serves every kind, and the
	 * pooled entries' kinds as well, so that a version doubles as the kind its data is pooled
	 * under.
	 */
	protected static int nextVersion() {
		return CellRef.nextId();
	}

	/**
	 * Options with the locale settings of base, when given, and the given parse flags.
	 */
	public static FormatOptions create(FormatOptions base, int flags) {
		FormatOptions options = new FormatOptions();
		if (base != null)
			options.copyOptions(base);
		options.parseFlags = flags;
		return options;
	}

	@Override
	public Mutable createInstance(CopyInfo info) {
		return new FormatOptions();
	}

	@Override
	public void copyFrom(Const o, CopyInfo info) {
		super.copyFrom(o, info);
		FormatOptions other = (FormatOptions) o;
		copyOptions(other);
		text = other.text != null ? new TextBuffer(other.text) : null;
	}

	private void copyOptions(FormatOptions other) {
		localeId = other.localeId;
		lcid = other.lcid;
		useLocale = other.useLocale;
		optionsKey = other.optionsKey;
		parseFlags = other.parseFlags;
		dateFlags = other.dateFlags;
		calendarType = other.calendarType;
		locale = other.locale;
		decimalSeparator = other.decimalSeparator;
		groupSeparator = other.groupSeparator;
		dateSeparator = other.dateSeparator;
		timeSeparator = other.timeSeparator;
		fractionSeparator = other.fractionSeparator;
		escape = other.escape;
		argSeparator = other.argSeparator;
		listSeparator = other.listSeparator;
		rowSeparator = other.rowSeparator;
		numberFormat = other.numberFormat;
		defaultWriter = other.defaultWriter;
		separatorChars = other.separatorChars;
		amPmDesignator = other.amPmDesignator;
		amPmMarker = other.amPmMarker;
		amPmText = other.amPmText;
		currencySymbol = other.currencySymbol;
		funcPrefix = other.funcPrefix;
		level = other.level;
		yesFlag = other.yesFlag;
		leftFlag = other.leftFlag;
	}

	public Const copy(CopyInfo info) {
		return clone(info);
	}

	public Const getCopy(CopyInfo info) {
		return clone(info);
	}

	public Const copyWith(CopyInfo info) {
		return clone(info);
	}

	/**
	 * Parses the pattern as this format's code.
	 */
	public boolean applyPattern(EngineContext context, TextBuffer pattern, int[] offset, FormatOptions options) {
		text = null;
		return parse(context, pattern, offset, options);
	}

	/**
	 * Renders a value with this format into the run builder.
	 */
	public void formatValue(EngineContext context, CellValue value, TextRunBuilder runs) {
		renderTo(context, value, runs);
	}

	@Override
	public void encode(EngineContext context, FormatOptions options, TextBuffer out) {
		if (text != null)
			out.assign(text);
		else
			super.encode(context, options, out);
	}

	/**
	 * True when the code parsed and no raw text stands in its place.
	 */
	public boolean isValid() {
		return text == null && literalText == null;
	}

	public void setUsed() {
		used = true;
	}

	public boolean isUsed() {
		return used;
	}
}
