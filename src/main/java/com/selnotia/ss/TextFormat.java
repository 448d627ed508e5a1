package com.selnotia.ss;

import com.selnotia.model.Alignment;
import com.selnotia.model.Font;

/**
 * Text options of a drawing shape: the text lock and the text body with its alignment and the
 * fonts of its runs.
 */
public class TextFormat {

	public boolean lockText;

	private final TextBody textBody = new TextBody();

	public TextBody getTextBody() {
		return textBody;
	}

	/**
	 * Alignment and run fonts of a shape's text.
	 */
	public static class TextBody {

		private Alignment horizontalAlignment;

		private Alignment verticalAlignment;

		private Font[] fonts = new Font[1];

		private int runCount = 1;

		public void setHorizontalAlignment(Alignment alignment) {
			horizontalAlignment = alignment;
		}

		public Alignment getHorizontalAlignment() {
			return horizontalAlignment;
		}

		public void setVerticalAlignment(Alignment alignment) {
			verticalAlignment = alignment;
		}

		public Alignment getVerticalAlignment() {
			return verticalAlignment;
		}

		/**
		 * The font of the given run, or null when the run has none.
		 */
		public Font getFont(int run) {
			return run < runCount ? fonts[run] : null;
		}

		/**
		 * Sets the font of every run.
		 */
		public void setFont(Font font) {
			for (int i = 0; i < runCount; i++)
				fonts[i] = font;
		}

		public int getRunCount() {
			return runCount;
		}

		/**
		 * Runs kept keep their fonts; new runs take the font of the first run.
		 */
		public void setRunCount(int count) {
			Font[] newFonts = new Font[Math.max(count, 1)];
			System.arraycopy(fonts, 0, newFonts, 0, Math.min(runCount, count));
			for (int i = runCount; i < count; i++)
				newFonts[i] = fonts[0];
			fonts = newFonts;
			runCount = count;
		}
	}
}
