/*
 * Holds a color as an RGB value plus a palette index, with indexOnly and auto flags that decide
 * how it is read. Each constructor passes either the index or the value up to ColorBase2, and
 * getType reports auto over index over RGB. cloneColor checks the runtime subclass so the copy
 * keeps it.
 */
package com.selnotia.format;

public class RGBColor extends ColorBase2 {
	
	private int m_rgb;
	private int m_index;
	/**
	 * Package-visible so code in this package can read the flags directly.
	 */
	boolean indexOnly;
	boolean auto;

	public RGBColor(boolean autoColor) {
		super(0);
		m_rgb = 0;
		m_index = 0;
		indexOnly = true;
		auto = autoColor;
	}

	public RGBColor(int rgb) {
		super(rgb);
		m_rgb = rgb;
		// A single int is stored both as value and as index.
		m_index = rgb;
		indexOnly = true;
		auto = false;
	}

	public RGBColor(RGBColor copy) {
		super(copy.m_index);
		m_rgb = copy.m_rgb;
		m_index = copy.m_index;
		indexOnly = copy.indexOnly;
		auto = copy.auto;
	}

	public RGBColor(int rgb, int index) {
		super(index);
		m_rgb = rgb;
		m_index = index;
		indexOnly = false;
		auto = false;
	}

	// when not index-only, the value passed up gets a full alpha byte
	public RGBColor(int rgb, boolean indexOnly) {
		super((indexOnly)? rgb : (rgb | 0xFF000000));
		// Example: 0x12345678 keeps 0x00345678, and the index takes the same masked value.
		m_rgb = rgb & 0x00FFFFFF;
		m_index = m_rgb;
		this.indexOnly = indexOnly;
		auto = false;
	}

	public RGBColor(int rgb, int index, boolean indexOnly) {
		super(index);
		m_rgb = rgb;
		m_index = index;
		this.indexOnly = indexOnly;
		auto = false;
	}

	public static RGBColor cloneColor(RGBColor core) {
		// Subclasses are tested first; anything else becomes a plain RGBColor.
		if (core instanceof DerivedColor) return new DerivedColor((DerivedColor)core);
		if (core instanceof ExtendedColor)return new ExtendedColor((ExtendedColor)core);
		return new RGBColor(core);
	}

	/**
	 * An automatic color is never reported as indexed, even when indexOnly is set.
	 */
	public boolean isIndexed() { return indexOnly && !auto; }
	public boolean isAuto() { return auto; }
	/**
	 * The kind of color: 4 automatic, 1 a palette index, 2 an RGB value.
	 */
	public int getType() { return auto ? 4 : indexOnly ? 1 : 2; }
	public int getRgb() { return m_rgb; }
	/**
	 * Clears indexOnly but leaves the index unchanged.
	 */
	public void setRgb(int rgb) { m_rgb = rgb; indexOnly = false; }
	// an index of 32767 is reported as 0
	public byte getIndex() { if (m_index == 32767) return 0; return (byte)m_index; }
	public void setIndex(int index) { m_index = index; }
	/**
	 * Takes the value, index and flags of other.
	 */
	public void set(RGBColor other) { m_rgb = other.m_rgb; m_index = other.m_index; indexOnly = other.indexOnly; auto = other.auto; }

	/**
	 * indexOnly is not compared, so two colors that differ only in that flag match.
	 */
	public boolean sameAs(RGBColor clr) { return m_rgb == clr.m_rgb && m_index == clr.m_index && auto == clr.auto; }
	public RGBColor duplicate() { return new RGBColor(m_rgb, m_index, indexOnly); }
	public String toString() { return "RGBColor(auto=" + auto + ",m_rgb=0x" + ColorFormat.toHex(m_rgb) + ",index=" + m_index + ",indexOnly=" + indexOnly + ")"; }
}
