package com.selnotia.chart;

import com.selnotia.drawing.ShapeProperties;

import java.util.HashMap;

/**
 * Format data of a chart data point or series. It keeps one marker handle per point index or
 * series type; a handle is made on first request and then returned again.
 */
public class CellFormat {

	private final HashMap<Integer, FormatHandle> handles = new HashMap<Integer, FormatHandle>();

	public FormatHandle createHandle(int index) {
		FormatHandle handle = handles.get(index);
		if (handle == null) {
			handle = new FormatHandle();
			handles.put(index, handle);
		}
		return handle;
	}

	/**
	 * Marker of one point or series: its symbol and size. It stays automatic until a symbol or a
	 * size is set.
	 */
	public class FormatHandle {

		private short symbol;

		private int size;

		private boolean automatic = true;

		/**
		 * The line and the fill the marker is drawn with.
		 */
		private final PageSetup line = new PageSetup();

		private final PageSetup fill = new PageSetup();

		public boolean isAutomatic() {
			return automatic;
		}

		/**
		 * True while symbol and size are both unset.
		 */
		public boolean isDefault() {
			return symbol == 0 && size == 0;
		}

		public short getSymbol() {
			return symbol;
		}

		public void setHandleAlignment(short symbol) {
			this.symbol = symbol;
			this.automatic = false;
		}

		public int getSize() {
			return size;
		}

		public void setPointSize(int size) {
			this.size = size;
			this.automatic = false;
		}

		public PageSetup getLine() {
			return line;
		}

		public PageSetup getFill() {
			return fill;
		}

		/**
		 * The shape properties of the marker: its line and its fill.
		 */
		public ShapeProperties getShapeFormat() {
			return new ShapeFormatImpl(null, line, fill);
		}
	}
}
