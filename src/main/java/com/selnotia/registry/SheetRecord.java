package com.selnotia.registry;

import com.selnotia.format.FontRuns;
import com.selnotia.ss.AnchorInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry object read from a record: its anchor, its data and the stream that holds it, its
 * properties, and the content that handlers save and restore, its font runs and its event
 * listeners.
 */
public class SheetRecord extends SheetRef
{
	/**
	 * The content of the record that handlers work on.
	 */
	public static class Data
	{
		private final FontRuns fontRuns = new FontRuns();
		private final List<EventListener> events = new ArrayList<EventListener>();

		public FontRuns getFontRuns()
		{
			return fontRuns;
		}

		public List<EventListener> getEvents()
		{
			return events;
		}
	}

	public final Data data = new Data();
	private final Object registry;
	private final AnchorInfo info;
	private final AnchorInfo savedInfo = new AnchorInfo();
	private boolean saved;
	private final SheetStream stream = new SheetStream();
	private final Map<Short, String> properties = new HashMap<Short, String>();
	private byte[] bytes;

	public SheetRecord(Object registry, AnchorInfo info)
	{
		this.registry = registry;
		this.info = info;
	}

	@Override
	public Object getInfo()
	{
		return info;
	}

	/**
	 * The anchor as the last saveState found it, or as it stands where none was saved.
	 */
	@Override
	public Object getOriginalInfo()
	{
		return saved ? savedInfo : info;
	}

	public SheetStream getStream()
	{
		return stream;
	}

	public void setData(byte[] data)
	{
		this.bytes = data;
	}

	/**
	 * Takes all the bytes of the stream as the data; where the stream fails, the data is dropped.
	 */
	public void readData(InputStream in)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			bytes = out.toByteArray();
		}
		catch (IOException e)
		{
			bytes = null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// nothing more to read
			}
		}
	}

	/**
	 * Sets a property of the object by its id, such as 0x0105, the title of a picture.
	 */
	public void setProperty(short id, String value)
	{
		properties.put(id, value);
	}

	/**
	 * Keeps the anchor of the object as it stands now.
	 */
	public void saveState(SheetRef ref)
	{
		copyAnchor(info, savedInfo);
		saved = true;
	}

	/**
	 * Gives the object back the anchor that saveState kept.
	 */
	public void applyState(SheetRef ref)
	{
		if (saved)
			copyAnchor(savedInfo, info);
	}

	private static void copyAnchor(AnchorInfo from, AnchorInfo to)
	{
		to.row1 = from.row1;
		to.col1 = from.col1;
		to.row2 = from.row2;
		to.col2 = from.col2;
		to.dx1 = from.dx1;
		to.dy1 = from.dy1;
		to.dx2 = from.dx2;
		to.dy2 = from.dy2;
		to.pageView = from.pageView;
		to.pageLayout = from.pageLayout;
	}
}
