package com.selnotia.registry;

/**
 * The stream that the data of a registry record is stored in, and whether it holds a binary
 * workbook of its own.
 */
public class SheetStream
{
	private byte[] data;
	private boolean flag;

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public boolean getFlag()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}
}
