package com.selnotia.style;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * Formatted text: the text with its default font, alignment, flow and display settings, and the
 * runs of fonts that apply from given character positions on. Each run covers the text from its
 * start to the start of the next run; the last run covers the rest.
 */
public class FormatRuns
{
	private static final class Run
	{
		int start;
		FontFormat font;
		int fontIndex = -1;

		Run(int start, FontFormat font)
		{
			this.start = start;
			this.font = font;
		}
	}

	private ArrayList<Run> runs = new ArrayList<Run>();
	private String text;
	private FontFormat font;
	private int alignment = 1;
	private int verticalAlignment = 1;
	private int flow;
	private boolean wrap;
	private boolean visible = true;
	private boolean locked;

	public FormatRuns()
	{
	}

	public FormatRuns(FormatRun[] formatRuns)
	{
		for (FormatRun run : formatRuns)
			addAt(run.font, run.position);
	}

	public void copy(FormatRuns src, CopyInfo copyInfo)
	{
		runs = new ArrayList<Run>();
		for (Run run : src.runs)
		{
			Run copy = new Run(run.start, run.font);
			copy.fontIndex = run.fontIndex;
			runs.add(copy);
		}
		text = src.text;
		font = src.font;
		alignment = src.alignment;
		verticalAlignment = src.verticalAlignment;
		flow = src.flow;
		wrap = src.wrap;
		visible = src.visible;
		locked = src.locked;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * The font of the text outside any run, created on first use.
	 */
	public FontFormat getFont()
	{
		if (font == null)
			font = new FontFormat((com.selnotia.util.EngineContext) null);
		return font;
	}

	public void setFont(FontFormat font)
	{
		this.font = font;
	}

	public void setDefaultFont(FontFormat font)
	{
		this.font = font;
	}

	public int getAlignment()
	{
		return alignment;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public int getHAlign()
	{
		return alignment;
	}

	public void setHorizontalAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public int getVAlign()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment)
	{
		this.verticalAlignment = verticalAlignment;
	}

	public int getFlow()
	{
		return flow;
	}

	public void setFlow(int flow)
	{
		this.flow = flow;
	}

	/**
	 * The kind of the text, as its flow gives it.
	 */
	public short getKind()
	{
		return (short) flow;
	}

	public boolean isWrap()
	{
		return wrap;
	}

	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * Adds a run at the start of the text.
	 */
	public void add(FontFormat font)
	{
		addAt(font, 0);
	}

	/**
	 * Adds a run from start on, keeping the runs ordered by start; a run already at that start is
	 * replaced.
	 */
	public void addAt(FontFormat font, int start)
	{
		int i = 0;
		int n = runs.size();
		while (i < n && runs.get(i).start < start)
			i++;
		if (i < n && runs.get(i).start == start)
			runs.get(i).font = font;
		else
			runs.add(i, new Run(start, font));
	}

	/**
	 * Adds a run for the len characters from begin to end.
	 */
	public void addRun(FontFormat font, int begin, int len, int end)
	{
		if (len > 0 && end >= begin)
			addAt(font, begin);
	}

	/**
	 * Gives the characters from start to end, end excluded, the font; the text from end on keeps
	 * the font it had.
	 */
	public void applyFont(FontFormat font, int start, int end)
	{
		if (end <= start)
			return;
		FontFormat after = fontAt(end);
		for (int i = runs.size() - 1; i >= 0; i--)
		{
			int runStart = runs.get(i).start;
			if (runStart > start && runStart <= end)
				runs.remove(i);
		}
		addAt(font, start);
		if (text == null || end < text.length())
			addAt(after, end);
	}

	/**
	 * The font of the character at position: that of the last run starting at or before it, else
	 * the default font.
	 */
	private FontFormat fontAt(int position)
	{
		FontFormat result = font;
		for (Run run : runs)
		{
			if (run.start > position)
				break;
			result = run.font;
		}
		return result;
	}

	/**
	 * Sets the book font index that run i stands for.
	 */
	public void setFont(int index, int fontIndex)
	{
		runs.get(index).fontIndex = fontIndex;
	}

	public int getFontIndex(int index)
	{
		return runs.get(index).fontIndex;
	}

	/**
	 * Merges neighbouring runs that stand for the same font.
	 */
	public void commit()
	{
		for (int i = runs.size() - 1; i > 0; i--)
		{
			Run run = runs.get(i);
			Run previous = runs.get(i - 1);
			boolean same = run.fontIndex >= 0 ? run.fontIndex == previous.fontIndex : run.font == previous.font;
			if (same)
				runs.remove(i);
		}
	}

	/**
	 * The runs of the text, which this object holds itself.
	 */
	public FormatRuns getRuns()
	{
		return this;
	}

	public int size()
	{
		return runs.size();
	}

	public int count()
	{
		return runs.size();
	}

	public int getCount()
	{
		return runs.size();
	}

	public int getRunCount()
	{
		return runs.size();
	}

	public boolean isEmpty()
	{
		return runs.isEmpty();
	}

	/**
	 * The font of the run at index; with no runs, font 0 is the font of the whole text.
	 */
	public FontFormat getFont(int index)
	{
		if (runs.isEmpty() && index == 0)
			return getFont();
		return runs.get(index).font;
	}

	public FontFormat runFormat(int index)
	{
		return getFont(index);
	}

	public FontFormat getStyle(int index)
	{
		return getFont(index);
	}

	public FontFormat getRun(int index)
	{
		return getFont(index);
	}

	public int getStart(int index)
	{
		return runs.get(index).start;
	}

	public int getPosition(int index)
	{
		return getStart(index);
	}

	public int runStart(int index)
	{
		return getStart(index);
	}

	public int getRunStart(int index)
	{
		return getStart(index);
	}

	/**
	 * The index of the run that covers the character position, or 0 before the first run.
	 */
	public int getRunIndex(int position)
	{
		int index = 0;
		for (int i = 0; i < runs.size() && runs.get(i).start <= position; i++)
			index = i;
		return index;
	}
}
