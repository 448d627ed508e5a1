package com.selnotia.spreadsheet;

import com.selnotia.spreadsheet.SlotTable.SlotKey;
import com.selnotia.style.RgbColor;

/**
 * The border lines of a cell style by slot: keyDefault the bottom, keySecond the inner
 * horizontal line, keyThird the left, keyFourth the diagonal down, keyFifth the top, keySixth the
 * diagonal up and keySeventh the right line. Each slot has a line style and a colour, kept in the
 * style; a slot counts as set once it was given a value here or has a line.
 */
public class CellBorders {

	/**
	 * The line of one slot.
	 */
	public static class Line {

		private final short style;

		Line(short style) {
			this.style = style;
		}

		public short getStyle() {
			return style;
		}
	}

	private final CellStyle style;

	private int setSlots;

	CellBorders(CellStyle style) {
		this.style = style;
	}

	public void setStyle(SlotKey key, short lineStyle) {
		style.setBorderLine(key.getValue(), lineStyle);
		setSlots |= 1 << key.getValue();
	}

	public void setColor(SlotKey key, RgbColor color) {
		style.setBorderLineColor(key.getValue(), color);
		setSlots |= 1 << key.getValue();
	}

	public boolean isSet(SlotKey key) {
		return (setSlots & (1 << key.getValue())) != 0 || style.getBorderLine(key.getValue()) != 0;
	}

	/**
	 * Whether any slot is set.
	 */
	public boolean hasChanges() {
		for (int slot = 0; slot <= 6; slot++) {
			if ((setSlots & (1 << slot)) != 0 || style.getBorderLine(slot) != 0) {
				return true;
			}
		}
		return false;
	}

	public Line getLine(SlotKey key) {
		return new Line(style.getBorderLine(key.getValue()));
	}

	/**
	 * The RGB value of the slot's colour.
	 */
	public int getColor(SlotKey key) {
		return style.getBorderLineColor(key.getValue()).getRgb();
	}
}
