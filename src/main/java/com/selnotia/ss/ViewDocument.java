package com.selnotia.ss;

/**
 * The document that the book of a spreadsheet component shows: the settings it is rendered
 * with, and the outside object that stands for each of its objects.
 */
public class ViewDocument
{
	private final RenderSettings renderSettings = new RenderSettings();

	public RenderSettings getRenderSettings()
	{
		return renderSettings;
	}

	/**
	 * The object that callers outside the document see for source: the document hands out its
	 * objects themselves.
	 */
	public Object translate(Object source)
	{
		return source;
	}
}
