package com.selnotia.ss;

/**
 * One part of a style: its index and the description held in its info.
 */
public class StyleBuilderPart
{
	/**
	 * The line style, label and name of a part.
	 */
	public static class Info
	{
		private UnderlineStyle style;
		private String label;
		private String name;

		public UnderlineStyle getStyle()
		{
			return style;
		}

		public void setStyle(UnderlineStyle style)
		{
			this.style = style;
		}

		public String getLabel()
		{
			return label;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}

	private int index;
	private final Info info = new Info();

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public Info getInfo()
	{
		return info;
	}
}
