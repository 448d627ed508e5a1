package com.selnotia.ss.d.styles;

/**
 * Tone of a predefined style: the tint of its fill (above 0 lighter, below 0 darker) and whether
 * its font is bold.
 */
public enum Tone {
	PLAIN(0, false), QUIET(0.8, false), LIGHT(0.6, false), MUTED(0.4, false), BRIGHT(0.2, false),
	SOLID(0, true), STRONG(-0.25, true), DARK(-0.5, true), EMPHASIS(0, true);

	public final double tint;
	public final boolean bold;

	Tone(double tint, boolean bold) {
		this.tint = tint;
		this.bold = bold;
	}
}
