package com.selnotia.util;

/**
 * The engine context under the names the number format and value code uses: it pools the
 * per-locale tables (findEntry, store, register), holds the TRUE and FALSE texts and a scratch
 * value, and is entered and left around work that uses its shared buffers.
 */
public class FormatEnv extends EngineContext implements PoolOwner {
	private static final ContextSlot envSlot = new ContextSlot() {
		@Override
		protected Object create(EngineContext context) {
			return new FormatEnv(context.getConfig().localeId, context.getVersion());
		}
	};

	public final CellFormat trueText;
	public final CellFormat falseText;
	/**
	 * A value that conversions may overwrite; never kept across calls.
	 */
	public final CellValue scratch = new CellValue();
	private FormatSymbols symbols;
	private ObjectCache dateFormats;

	protected FormatEnv() {
		this(0, 0);
	}

	protected FormatEnv(int localeValue, int version) {
		super(localeValue, version);
		this.trueText = new CellFormat(this, "TRUE");
		this.falseText = new CellFormat(this, "FALSE");
	}

	/**
	 * The environment of an engine context: the context itself when it is one, else the one
	 * made for it on first request, with its locale and version.
	 */
	public static FormatEnv of(EngineContext context) {
		return context instanceof FormatEnv ? (FormatEnv) context : (FormatEnv) envSlot.get(context);
	}

	/**
	 * The pooled entry of the given kind and keys, or null.
	 */
	public CellRef findEntry(int kind, int key, int localeId) {
		return obtainRef(kind, key, localeId);
	}

	/**
	 * Whether two names are equal under the context's name comparison.
	 */
	public boolean isEqual(String a, String b) {
		return namesEqual(a, b);
	}

	public CellRef find(int kind, int key, int localeId) {
		return findRef(kind, key, localeId);
	}

	public int getSizeHint() {
		return getDefaultFlags();
	}

	public Object lookup(int kind, int key, int localeId) {
		if (kind == DateFormatInfo.getVersion())
			return dateFormats != null ? dateFormats.get(key, localeId) : null;
		return findRef(kind, key, localeId);
	}

	/**
	 * Keeps the date format data of a pair of locale ids, so that lookup finds it under the
	 * kind of the date format data and the two ids.
	 */
	public void store(DateFormatInfo info) {
		if (dateFormats == null)
			dateFormats = new ObjectCache(4);
		dateFormats.put(info);
	}

	/**
	 * Pools entry, so that findEntry finds it by its kind and keys.
	 */
	public void store(CellRef entry) {
		recycleRef(entry);
	}

	public void register(CellRef entry) {
		recycleRef(entry);
	}

	/**
	 * The locale flags that tables are built for when no other flags are given.
	 */
	public int getDefaultFlags() {
		return getVersion();
	}

	/**
	 * Takes the context for the calling thread until leave.
	 */
	public void enter() {
		lock();
	}

	public void leave() {
		unlock();
	}

	/**
	 * The symbols values are read and written with, those of the default locale until set.
	 */
	public FormatSymbols symbols() {
		if (symbols == null)
			symbols = new FormatSymbols(this);
		return symbols;
	}

	public void setSymbols(FormatSymbols symbols) {
		this.symbols = symbols;
	}

	/**
	 * The character table of the environment's locale.
	 */
	public NonSpacingCharRanges getCharClasses() {
		return NonSpacingCharRanges.getInstance(this);
	}

	/**
	 * The locale flags that error and other constant texts are classified with.
	 */
	public int currentFormat() {
		return symbols().localeFlags;
	}

	/**
	 * A reader over text, to be handed back with release.
	 */
	public FormatReader tokenize(String text) {
		FormatReader reader = new FormatReader(this);
		reader.setText(text);
		return reader;
	}

	public FormatReader tokenize(TextBuffer text) {
		FormatReader reader = new FormatReader(this);
		reader.setText(text);
		return reader;
	}

	/**
	 * A reader over the text of model, at the same position.
	 */
	public FormatReader duplicate(FormatReader model) {
		FormatReader reader = new FormatReader(this);
		reader.copyFrom(model);
		return reader;
	}

	/**
	 * Takes back a reader that tokenize or duplicate handed out.
	 */
	public void release(FormatReader reader) {
	}

	/**
	 * Writes value in the general number format, with decimal as its decimal separator.
	 */
	public void formatNumber(double value, TextBuffer out, FormatToken decimal) {
		TextBuffer text = new TextBuffer();
		writeNumber(value, text, limits);
		String digits = text.toString();
		if (decimal != null && decimal.ch != '.')
			digits = digits.replace('.', decimal.ch);
		out.append(digits);
	}
}
