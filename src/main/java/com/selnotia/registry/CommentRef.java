package com.selnotia.registry;

/**
 * A comment of a sheet in the registry: the cell it belongs to and its author.
 */
public class CommentRef extends SheetRef
{
	private short row;
	private short col;
	private String author;

	public short getRow()
	{
		return row;
	}

	public void setRow(short row)
	{
		this.row = row;
	}

	public short getCol()
	{
		return col;
	}

	public void setCol(short col)
	{
		this.col = col;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}
}
