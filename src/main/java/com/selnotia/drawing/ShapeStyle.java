package com.selnotia.drawing;

import com.selnotia.style.ColorHolder;
import com.selnotia.style.RgbColor;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Style bundle for a drawing object, loaded from a
 * {@link PropertyReader}. The fill color is built on request
 * via {@link #getColorFormat()}.
 *
 * @see ColorHolder
 */
public class ShapeStyle extends ColorHolder {
	private int fillColorIndex;

	private int lineWidthRaw;

	private int headWidth;

	private int tailLength;

	int headType;

	int tailType;

	int tailWidth;

	private double alpha;

	/** {@code true} if the shape is hidden. */
	private boolean hidden;

	private int dashStyle;

	private int compoundType;

	private int alignment;

	private int capType;

	private int joinType;

	private int endType;

	/** The {@link Drawing} this style belongs to. */
	Drawing drawing;

	/** Cached color scheme (lazily resolved). */
	RenderContext colorSchemeCache;

	/**
	 * Returns the resolved fill color.
	 *
	 * @return the fill {@link RgbColor}
	 */
	@Override
	public RgbColor getColorFormat() {
		// A new RgbColor is built on every call from the current alpha and color scheme.
		return buildFillColor();
	}

	/**
	 * Reports whether this shape should be drawn.
	 *
	 * @return {@code true} if the shape is not hidden
	 */
	@Override
	public boolean isColorSet() {
		return !hidden;
	}

	/**
	 * Copies all properties from another {@code ShapeStyle}.
	 */
	@Override
	public void copy(Const src, CopyInfo asyncHelper) {
		// src must be a ShapeStyle; any other Const throws ClassCastException.
		copyFrom((ShapeStyle) src);
	}

	/**
	 * Creates a new empty {@code ShapeStyle} instance.
	 */
	@Override
	public Mutable newInstance(CopyInfo asyncHelper) {
		return new ShapeStyle();
	}

	/**
	 * Copies all properties from the given source.
	 *
	 * @param src the source to copy from
	 */
	public void copyFrom(ShapeStyle src) {
		drawing = src.drawing;
		// The cached scheme reference is shared with the source, not looked up again.
		colorSchemeCache = src.colorSchemeCache;
		fillColorIndex = src.fillColorIndex;
		alpha = src.alpha;
		lineWidthRaw = src.lineWidthRaw;
		headWidth = src.headWidth;
		tailLength = src.tailLength;
		headType = src.headType;
		tailType = src.tailType;
		tailWidth = src.tailWidth;
		hidden = src.hidden;
		dashStyle = src.dashStyle;
		compoundType = src.compoundType;
		alignment = src.alignment;
		capType = src.capType;
		joinType = src.joinType;
		endType = src.endType;
	}

	/**
	 * Returns the arrow tail type.
	 */
	public int getTailType() {
		return tailType;
	}

	/**
	 * Returns the arrow head type.
	 */
	public int getHeadType() {
		return headType;
	}

	/**
	 * Returns the arrow tail width.
	 */
	public int getTailWidth() {
		return tailWidth;
	}

	/**
	 * Always returns 0.
	 */
	public int getFillType() {
		return 0;
	}

	/**
	 * Returns the raw line width divided by 635.
	 */
	public int getLineWidth() {
		// Integer division truncates: 12700 gives 20, and anything below 635 gives 0.
		return lineWidthRaw / 635;
	}

	/**
	 * Returns the line cap style.
	 */
	public int getCapType() {
		return capType;
	}

	/**
	 * Returns the line join style.
	 */
	public int getJoinType() {
		return joinType;
	}

	/**
	 * Returns the line end style.
	 */
	public int getEndType() {
		return endType;
	}

	/**
	 * Returns the dash style.
	 */
	public int getDashStyle() {
		return dashStyle;
	}

	/**
	 * Returns the compound stroke type.
	 */
	public int getCompoundType() {
		return compoundType;
	}

	/**
	 * Returns the stroke alignment.
	 */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * Returns {@code true} if the dash style or cap type is non-zero.
	 */
	public boolean hasCustomStroke() {
		return dashStyle != 0 || capType != 0;
	}

	// =================================================================
	// Internal helpers
	// =================================================================

	/**
	 * Builds the fill color from the color index and alpha.
	 */
	private final RgbColor buildFillColor() {
		RenderContext colorScheme = resolveColorScheme();
		int themeColor = RefUtil.resolveCell(colorScheme, this.fillColorIndex, 0xFFFFFF);
		// Alpha goes into the top byte. An alpha of 0.5 gives (int) 127.5 = 127, so 0x7F000000,
		// and 1.0 gives 0xFF000000. Bits already set in the top byte of themeColor are ORed in.
		int transparencyLevel = (int) (alpha * 255) << 24;
		int finalColor = (themeColor | transparencyLevel);

		return new RgbColor(finalColor, finalColor);
	}

	// =================================================================
	// PropertyReader-based property loading
	// =================================================================

	/**
	 * Loads all drawing properties from the given {@link PropertyReader}.
	 *
	 * @param drawing the owning {@link Drawing}
	 * @param inst the PropertyReader to read from
	 */
	public void load(Drawing drawing, PropertyReader inst) {
		// store the owning drawing reference
		this.drawing = drawing;
		// The cache is reset so the next color build looks up this drawing's scheme, not a
		// previous one.
		this.colorSchemeCache = null; // invalidate cached color scheme

		// read from the instance reader
		readProperties(inst);
	}

	/**
	 * Reads the style properties by their numeric ids.
	 *
	 * @param inst the PropertyReader to read values from
	 */
	private void readProperties(PropertyReader inst) {

		// Every field is overwritten from the reader by its numeric id.
		fillColorIndex = inst.getInt((short) 448);
		lineWidthRaw = inst.getInt((short) 459);
		headWidth = inst.getInt((short) 452);
		tailLength = inst.getInt((short) 461);
		headType = inst.getInt((short) 462);
		tailType = inst.getInt((short) 471);
		tailWidth = inst.getInt((short) 470);
		alpha = inst.getDouble((short) 449);
		hidden = inst.getBoolean((short) 508);
		dashStyle = inst.getInt((short) 464);
		compoundType = inst.getInt((short) 466);
		alignment = inst.getInt((short) 467);
		capType = inst.getInt((short) 465);
		joinType = inst.getInt((short) 468);
		endType = inst.getInt((short) 469);
	}

	/**
	 * Resolves the drawing's color scheme, caching it on first access.
	 *
	 * @return the color scheme
	 * @see RenderContext
	 */
	private final RenderContext resolveColorScheme() {
		// The scheme comes from drawing, so load or copyFrom must have set it first. A null
		// renderContext is not cached and is looked up again on the next call.
		if (colorSchemeCache != null)
			return colorSchemeCache;
		else
			return colorSchemeCache = drawing.document.renderContext;
	}
}
