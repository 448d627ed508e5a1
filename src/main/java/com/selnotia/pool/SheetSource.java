package com.selnotia.pool;

import com.selnotia.ss.SheetContext2;

/**
 * The source a sheet of a view is read from.
 */
public class SheetSource
{
	/**
	 * What a sheet read from a source is made with: the context of the sheets it belongs to and
	 * its format.
	 */
	public static class Builder
	{
		private final SheetContext2 container;
		private final BaseFormat format;

		public Builder(SheetContext2 container, BaseFormat format)
		{
			this.container = container;
			this.format = format;
		}

		public SheetContext2 getContainer()
		{
			return container;
		}

		public BaseFormat getFormat()
		{
			return format;
		}
	}
}
