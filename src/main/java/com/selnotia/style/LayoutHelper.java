package com.selnotia.style;

import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;

import java.text.Bidi;
import java.util.ArrayList;

/**
 * Lays text out on a RenderContext: cuts it into lines at line breaks and, when asked, where the
 * width runs out, places the lines in a rectangle by the alignment flags, and draws each line run
 * by run in the run's font. With MEASURE_ONLY nothing is drawn and the rectangle is shrunk to the
 * size the text takes. A turn of -90 to 90 degrees packed in the flags (RenderContext.packBits32)
 * turns the lines, on a context that draws turned text (flag 2).
 */
public class LayoutHelper
{
	public static final long ALIGN_LEFT = 0x1L;
	public static final long ALIGN_CENTER = 0x2L;
	public static final long ALIGN_RIGHT = 0x4L;
	public static final long VALIGN_TOP = 0x10L;
	public static final long VALIGN_CENTER = 0x20L;
	public static final long VALIGN_BOTTOM = 0x40L;
	public static final long WORD_WRAP = 0x100L;
	public static final long MEASURE_ONLY = 0x8000L;

	/**
	 * Measures as MEASURE_ONLY does; the cell painter sizes rotated and rich text with these bits.
	 */
	public static final long MEASURE_CELL = 0x200L | 0x800L;
	public static final long FIT_BOX = 0x4000000L;

	/**
	 * Measures the text on one line, drawing nothing: the rectangle takes the width the text takes,
	 * and its height grows to the text's and keeps its size where the text takes less. The labels
	 * of an axis that runs up the plot are measured so: across the axis as wide as they are, along
	 * it at least as tall as their place.
	 */
	public static final long MEASURE_LINE = 0x2000L;

	/**
	 * Measures the text wrapped at the width of the rectangle: the rectangle takes the height the
	 * text takes, and its width grows to the text's and keeps its size where the text takes less;
	 * the labels of an axis along the plot.
	 */
	public static final long MEASURE_WRAPPED = 0x1000000L;

	/**
	 * Tells the writing direction of a piece of text: 2 for right to left, 1 otherwise.
	 */
	public static class Classifier
	{
		public int classify(char[] chars, int start, int len)
		{
			if (len <= 0)
				return 1;
			Bidi bidi = new Bidi(chars, start, null, 0, len, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			return bidi.baseIsLeftToRight() ? 1 : 2;
		}
	}

	private final BaseRenderer renderer;
	private final EngineContext context;
	private final Classifier classifier = new Classifier();

	public LayoutHelper(BaseRenderer renderer, EngineContext context)
	{
		this.renderer = renderer;
		this.context = context;
	}

	public BaseRenderer getRenderer()
	{
		return renderer;
	}

	public EngineContext getContext()
	{
		return context;
	}

	public Classifier getClassifier()
	{
		return classifier;
	}

	/**
	 * Draws len characters from start on one line whose top is at y, changing the font at each run.
	 */
	public void renderText(RenderContext ctx, int x, int y, TextBuffer buf, int start, int len, FormatRuns runs, long mode)
	{
		int baseline = y + ctx.getAscent() + (int) (ctx.getDescent() / 2.0 + 0.5);
		drawLine(ctx, x, baseline, buf, start, len, runs);
	}

	/**
	 * Lays the text out in rect with the alignment, wrapping and runs of the style.
	 */
	public void renderLayout(RenderContext ctx, TextBuffer buf, IntRect rect, TextStyleData style, long flags)
	{
		layout(ctx, buf, rect, flags | styleFlags(style), style != null ? style.getRuns() : null);
	}

	/**
	 * Lays the text of a wrapped layout out in rect; its lines always wrap.
	 */
	public void renderWrapped(RenderContext ctx, WrapLayout wrapLines, IntRect rect, long flags)
	{
		layout(ctx, wrapLines.getBuffer(), rect, flags | styleFlags(wrapLines.getTextStyle()) | WORD_WRAP, wrapLines.getRuns());
	}

	/**
	 * Lays the text out in rect as the flags say.
	 */
	public void renderFlags(RenderContext ctx, TextBuffer buf, IntRect rect, long flags, FormatRuns runs)
	{
		layout(ctx, buf, rect, flags, runs);
	}

	private static long styleFlags(TextStyleData style)
	{
		if (style == null)
			return 0;
		long flags = 0;
		switch (style.getAlignment())
		{
		case 2:
			flags |= ALIGN_CENTER;
			break;
		case 3:
			flags |= ALIGN_RIGHT;
			break;
		default:
			flags |= ALIGN_LEFT;
			break;
		}
		switch (style.getVerticalAlign())
		{
		case 2:
			flags |= VALIGN_CENTER;
			break;
		case 3:
			flags |= VALIGN_BOTTOM;
			break;
		default:
			flags |= VALIGN_TOP;
			break;
		}
		if (style.isWrap())
			flags |= WORD_WRAP;
		return flags;
	}

	private void layout(RenderContext ctx, TextBuffer buf, IntRect rect, long flags, FormatRuns runs)
	{
		int width = rect.getWidth();
		boolean wrap = (flags & (WORD_WRAP | FIT_BOX | MEASURE_WRAPPED)) != 0 && width > 0;
		ArrayList<int[]> lines = breakLines(ctx, buf, wrap ? width : Integer.MAX_VALUE);
		int lineHeight = ctx.getHeight();
		int textHeight = lines.size() * lineHeight;
		int textWidth = 0;
		for (int[] line : lines)
			textWidth = Math.max(textWidth, ctx.measureTextRange(buf, line[0], line[1]));
		int rotation = (int) (flags >>> 32 & 0xFF) - 91;
		if (rotation >= -90 && rotation != 0 && rotation <= 90 && ctx.isFlag2())
		{
			layoutRotated(ctx, buf, rect, flags, lines, textWidth, textHeight, Math.toRadians(rotation));
			return;
		}
		if ((flags & (MEASURE_LINE | MEASURE_WRAPPED)) != 0)
		{
			rect.right = (flags & MEASURE_LINE) != 0 ? rect.left + textWidth : Math.max(rect.right, rect.left + textWidth);
			rect.bottom = (flags & MEASURE_LINE) != 0 ? Math.max(rect.bottom, rect.top + textHeight) : rect.top + textHeight;
			return;
		}
		if ((flags & (MEASURE_ONLY | MEASURE_CELL)) != 0)
		{
			rect.right = rect.left + textWidth;
			rect.bottom = rect.top + textHeight;
			return;
		}
		int y = rect.top;
		if ((flags & VALIGN_CENTER) != 0)
			y = rect.top + (rect.getHeight() - textHeight) / 2;
		else if ((flags & VALIGN_BOTTOM) != 0)
			y = rect.bottom - textHeight;
		for (int[] line : lines)
		{
			int lineWidth = ctx.measureTextRange(buf, line[0], line[1]);
			int x = rect.left;
			if ((flags & ALIGN_CENTER) != 0)
				x = rect.left + (width - lineWidth) / 2;
			else if ((flags & ALIGN_RIGHT) != 0)
				x = rect.right - lineWidth;
			renderText(ctx, x, y, buf, line[0], line[1], runs, 0);
			y += lineHeight;
		}
	}

	/**
	 * Lays the lines out turned counterclockwise by angle radians: the box that holds the turned
	 * lines is placed in rect by the alignment flags (with a measuring flag rect takes its size),
	 * and each line is drawn turned about the start of its baseline.
	 */
	private void layoutRotated(RenderContext ctx, TextBuffer buf, IntRect rect, long flags, ArrayList<int[]> lines,
			int textWidth, int textHeight, double angle)
	{
		double cos = Math.cos(angle), sin = Math.sin(angle);
		double[] xs = { 0, textWidth * cos, textHeight * sin, textWidth * cos + textHeight * sin };
		double[] ys = { 0, -textWidth * sin, textHeight * cos, textHeight * cos - textWidth * sin };
		double minX = 0, maxX = 0, minY = 0, maxY = 0;
		for (int i = 1; i < 4; i++)
		{
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		int boxWidth = (int) Math.ceil(maxX - minX);
		int boxHeight = (int) Math.ceil(maxY - minY);
		if ((flags & (MEASURE_ONLY | MEASURE_CELL | MEASURE_LINE | MEASURE_WRAPPED)) != 0)
		{
			rect.right = rect.left + boxWidth;
			rect.bottom = rect.top + boxHeight;
			return;
		}
		double left = rect.left;
		if ((flags & ALIGN_CENTER) != 0)
			left = rect.left + (rect.getWidth() - boxWidth) / 2.0;
		else if ((flags & ALIGN_RIGHT) != 0)
			left = rect.right - boxWidth;
		double top = rect.top;
		if ((flags & VALIGN_CENTER) != 0)
			top = rect.top + (rect.getHeight() - boxHeight) / 2.0;
		else if ((flags & VALIGN_BOTTOM) != 0)
			top = rect.bottom - boxHeight;
		double originX = left - minX, originY = top - minY;
		int down = ctx.getAscent() + (int) (ctx.getDescent() / 2.0 + 0.5);
		for (int[] line : lines)
		{
			int lineWidth = ctx.measureTextRange(buf, line[0], line[1]);
			int along = (flags & ALIGN_CENTER) != 0 ? (textWidth - lineWidth) / 2 : (flags & ALIGN_RIGHT) != 0 ? textWidth - lineWidth : 0;
			int x = (int) Math.round(originX + along * cos + down * sin);
			int y = (int) Math.round(originY - along * sin + down * cos);
			if (line[1] > 0)
				ctx.drawTextRotated(buf, line[0], line[1], x, y, -angle);
			down += ctx.getHeight();
		}
	}

	/**
	 * Cuts the text into lines of {start, length}: at line feeds, and where a line would grow wider
	 * than maxWidth, after the last blank that still fits or else after the last character that
	 * fits.
	 */
	private static ArrayList<int[]> breakLines(RenderContext ctx, TextBuffer buf, int maxWidth)
	{
		ArrayList<int[]> lines = new ArrayList<int[]>();
		char[] chars = buf.chars;
		int end = buf.length;
		int lineStart = 0;
		while (lineStart <= end)
		{
			int lineEnd = lineStart;
			while (lineEnd < end && chars[lineEnd] != '\n')
				lineEnd++;
			int textEnd = lineEnd > lineStart && chars[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd;
			int pos = lineStart;
			do
			{
				int cut = textEnd;
				if (maxWidth != Integer.MAX_VALUE)
				{
					cut = pos;
					int blank = -1;
					while (cut < textEnd && ctx.measureChars(chars, pos, cut + 1 - pos) <= maxWidth)
					{
						if (chars[cut] == ' ')
							blank = cut;
						cut++;
					}
					if (cut < textEnd)
					{
						if (blank >= pos)
							cut = blank + 1;
						else if (cut == pos)
							cut = pos + 1;
					}
				}
				int len = cut - pos;
				while (len > 0 && cut < textEnd && chars[pos + len - 1] == ' ')
					len--;
				lines.add(new int[] { pos, len });
				pos = cut;
			}
			while (pos < textEnd);
			lineStart = lineEnd + 1;
		}
		return lines;
	}

	private static void drawLine(RenderContext ctx, int x, int baseline, TextBuffer buf, int start, int len, FormatRuns runs)
	{
		if (len <= 0)
			return;
		if (runs == null || runs.isEmpty())
		{
			ctx.drawTextAt(buf, start, len, x, baseline);
			return;
		}
		FontFormat saved = null;
		if (ctx.getStyle() != null)
		{
			saved = new FontFormat((EngineContext) null);
			saved.copyFrom(ctx.getStyle());
		}
		int end = start + len;
		int pos = start;
		while (pos < end)
		{
			int index = runs.getRunIndex(pos);
			int runEnd = index + 1 < runs.size() ? Math.min(end, runs.getStart(index + 1)) : end;
			if (runEnd <= pos)
				runEnd = end;
			FontFormat font = runs.getStart(index) <= pos ? runs.getFont(index) : null;
			if (font != null)
				ctx.applyStyleCached(font, ctx.getPercent(), ctx.getSpacingOrDefault());
			ctx.drawTextAt(buf, pos, runEnd - pos, x, baseline);
			x += ctx.measureTextRange(buf, pos, runEnd - pos);
			pos = runEnd;
		}
		if (saved != null)
			ctx.applyStyleCached(saved, ctx.getPercent(), ctx.getSpacingOrDefault());
	}
}
