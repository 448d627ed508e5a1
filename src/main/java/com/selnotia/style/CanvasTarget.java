package com.selnotia.style;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The fill that a RenderContext draws with: a fill code, a foreground and a background colour.
 * Fill code 0 draws nothing, 1 fills solid, 2 to 49 draw a pattern, 51 to 64 a shading and 65 to
 * 88 a preset gradient.
 */
public class CanvasTarget extends BaseFlags {
	private int style;
	private boolean fixed;

	public CanvasTarget() {
	}

	public static boolean isValidPattern(short code) {
		return code >= 0 && code <= 49;
	}

	public static boolean isShadingCode(short code) {
		return code >= 51 && code <= 64;
	}

	public static boolean isPresetCode(short code) {
		return code >= 65 && code <= 88;
	}

	/**
	 * Code 89 clears the fill; it is never drawn.
	 */
	public static boolean isClearCode(short code) {
		return code == 89;
	}

	/**
	 * Stores the fill code and both colours. fixed keeps the colours from being shaded.
	 */
	public void apply(int style, int foreground, int background, boolean fixed) {
		this.style = style;
		setForeground(foreground);
		setBackground(background);
		this.fixed = fixed;
	}

	public void assign(CanvasTarget other) {
		apply(other.style, other.getForeground(), other.getBackground(), other.fixed);
	}

	public int getStyle() {
		return style;
	}

	/**
	 * The foreground colour.
	 */
	public int getIndex() {
		return getForeground();
	}

	/**
	 * The background colour.
	 */
	public int getFlags() {
		return getBackground();
	}

	@Override
	public boolean isDisabled() {
		return style == 0;
	}

	@Override
	public boolean isMarked() {
		return style == 1;
	}

	@Override
	public boolean hasPattern() {
		return style > 1;
	}

	@Override
	public int getLevel() {
		return style;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public boolean isFixed() {
		return fixed;
	}

	@Override
	public boolean isVisible() {
		return style != 0;
	}

	@Override
	public boolean isClipped() {
		return false;
	}

	@Override
	public boolean isWrapped() {
		return false;
	}

	@Override
	public boolean isAligned() {
		return false;
	}

	@Override
	public boolean isMerged() {
		return false;
	}

	@Override
	public void reset() {
		apply(0, 0, 0, false);
	}

	@Override
	public boolean hasFlag(int flag) {
		return style == flag;
	}

	@Override
	public boolean testFlag(int flag) {
		return (style & flag) != 0;
	}

	@Override
	public void apply() {
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CanvasTarget();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		assign((CanvasTarget) source);
	}
}
