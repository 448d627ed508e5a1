package com.selnotia.style;

import com.selnotia.util.TextBuffer;

/**
 * The text of a text box or comment, laid out by wrapping it into lines: the text itself, the
 * runs of fonts in it, and the body properties that say how it sits in its box.
 */
public class WrapLayout
{
	private TextBuffer content;
	private FormatRuns runs;
	private FormatRuns styleHolder;
	private TextStyleData bodyProperties = new TextStyleData();

	public WrapLayout()
	{
	}

	/**
	 * The text, created empty on first use.
	 */
	public TextBuffer getBuffer()
	{
		if (content == null)
			content = new TextBuffer();
		return content;
	}

	/**
	 * The text as it was set: a plain or a rich text buffer, or null.
	 */
	public Object getContent()
	{
		return content;
	}

	/**
	 * The text with its formatting, as it was set.
	 */
	public TextBuffer getFormattedText()
	{
		return content;
	}

	/**
	 * The text, or the text of the style holder when none was set.
	 */
	public String getText()
	{
		if (content != null)
			return content.toString();
		return styleHolder != null ? styleHolder.getText() : null;
	}

	public void setText(TextBuffer text)
	{
		this.content = text;
	}

	public void setText(String text)
	{
		this.content = text != null ? new TextBuffer(text) : null;
	}

	public FormatRuns getRuns()
	{
		if (runs == null)
			runs = new FormatRuns();
		return runs;
	}

	public void setRuns(FormatRuns runs)
	{
		this.runs = runs;
	}

	/**
	 * The text settings of the box, created on first use.
	 */
	public FormatRuns getStyleHolder()
	{
		if (styleHolder == null)
			styleHolder = new FormatRuns();
		return styleHolder;
	}

	public TextStyleData getBodyProperties()
	{
		return bodyProperties;
	}

	public TextStyleData getTextStyle()
	{
		return bodyProperties;
	}
}
