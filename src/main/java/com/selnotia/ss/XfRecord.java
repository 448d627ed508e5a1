package com.selnotia.ss;

/**
 * The alignment part of a format pool: the font and fill indexes, the wrap flag, and the values
 * kept by a BaseFormat key (rotation, indent, vertical alignment and font height).
 */
public class XfRecord {

	private short fontIndex;
	private short fillIndex;
	private boolean wrapText;
	private final int[] values = new int[BaseFormat.KEY_COUNT];
	private boolean changed;

	public short getFontIndex() {
		return fontIndex;
	}

	public void setFontIndex(short fontIndex) {
		this.fontIndex = fontIndex;
		changed = true;
	}

	public short getFillIndex() {
		return fillIndex;
	}

	public void setFillIndex(short fillIndex) {
		this.fillIndex = fillIndex;
		changed = true;
	}

	public boolean isWrapText() {
		return wrapText;
	}

	public void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
		changed = true;
	}

	public void setRotation(short rotation) {
		values[BaseFormat.ROTATION.getCode()] = rotation;
		changed = true;
	}

	/**
	 * The value kept for the key.
	 */
	public int getValue(BaseFormat key) {
		return values[key.getCode()];
	}

	/**
	 * Sets the font index, fill index, rotation, wrap flag and indent in one step.
	 */
	public void update(short fontIndex, short fillIndex, short rotation, boolean wrapText, short indent) {
		this.fontIndex = fontIndex;
		this.fillIndex = fillIndex;
		this.wrapText = wrapText;
		values[BaseFormat.ROTATION.getCode()] = rotation;
		values[BaseFormat.INDENT.getCode()] = indent;
		changed = true;
	}

	/**
	 * Whether any value was set.
	 */
	public boolean hasChanges() {
		return changed;
	}
}
