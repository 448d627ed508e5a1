package com.selnotia.util;

/**
 * Formatting context of a workbook: collator, number symbols, the boolean texts and the number
 * options of each version, which come from the engine context.
 */
public class FormatContext {

	public final CharChunk trueText;

	public final CharChunk falseText;

	/**
	 * Digit buffers for number output; reused by every number written through this context.
	 */
	public final NumberFormatter numberFormatter = new NumberFormatter();

	private static final ContextSlot contextSlot = new ContextSlot() {
		@Override
		protected Object create(EngineContext context) {
			FormatEnv env = FormatEnv.of(context);
			FormatSymbols symbols = env.symbols();
			return new FormatContext(env, Collators.getDefault(),
					new NumberSymbols(symbols.decimalSeparator.toString(), symbols.groupSeparator.toString()),
					new CharChunk(env.trueText.toString()), new CharChunk(env.falseText.toString()));
		}
	};

	private final EngineContext engine;

	private final TextCollator collator;

	private final NumberSymbols symbols;

	public FormatContext(EngineContext engine, TextCollator collator, NumberSymbols symbols, CharChunk trueText, CharChunk falseText) {
		this.engine = engine;
		this.collator = collator;
		this.symbols = symbols;
		this.trueText = trueText;
		this.falseText = falseText;
	}

	/**
	 * The format context of an engine context, made on first request over its format environment
	 * (FormatEnv.of): the symbols of the environment, its TRUE and FALSE texts and the default
	 * collator.
	 */
	public static FormatContext of(EngineContext context) {
		return (FormatContext) contextSlot.get(context);
	}

	public EngineContext getEngine() {
		return engine;
	}

	public TextCollator getCollator() {
		return collator;
	}

	public NumberSymbols getSymbols() {
		return symbols;
	}

	/**
	 * The format options of the given version.
	 */
	public FormatOptions getOption(int version) {
		return engine.configFor(version);
	}
}
