package com.selnotia.pool;

/**
 * The controls of a sheet.
 */
public class ControlShape {

	/**
	 * A control placed on a sheet, attached under the number its record stream maps its id to.
	 */
	public static class Entry extends CommentShapeImp {
		private int controlIndex = -1;

		public Entry(Sheet sheet, int id, CopyStrategyContext group, RecordStream stream) {
			super(sheet, id, group);
		}

		/**
		 * Attaches the control under index.
		 */
		public void attach(int index, RecordStream stream) {
			this.controlIndex = index;
		}

		/**
		 * The number the control is attached under, or -1 before attach.
		 */
		public int getControlIndex() {
			return controlIndex;
		}
	}
}
