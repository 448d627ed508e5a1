package com.selnotia;

import com.selnotia.drawing.Shape;

/**
 * Represents a threaded comment attached to a cell.
 */
public class CommentShape
{
	/**
	 * The row, column and author accessors cast shapeImp to ThreadedCommentThread and throw
	 * ClassCastException for any other shape. The text methods use only Shape methods.
	 */
	private com.selnotia.drawing.Shape shapeImp;

	CommentShape(com.selnotia.drawing.Shape shapeImp)
	{
		this.shapeImp = shapeImp;
	}

	Shape getShapeImp()
	{
		return shapeImp;
	}

	/**
	 * Returns the row by which the threaded comment will be attached
	 *
	 * @return the row by which the threaded comment will be attached
	 */
	public int getRow()
	{
		return ((com.selnotia.drawing.ThreadedCommentThread)shapeImp).getRow();
	}

	/**
	 * Sets the row by which the threaded comment will be attached
	 *
	 * @param i the row by which the threaded comment will be attached
	 */

	public void setRow(int i)
	{
		((com.selnotia.drawing.ThreadedCommentThread)shapeImp).setRow(i);
	}

	/**
	 * Returns the column by which the threaded comment will be attached
	 *
	 * @return the column by which the threaded comment will be attached
	 */
	public short getCol()
	{
		return ((com.selnotia.drawing.ThreadedCommentThread)shapeImp).getColumn();
	}

	/**
	 * Sets the column by which the threaded comment will be attached
	 *
	 * @param i the column by which the threaded comment will be attached
	 */
	public void setCol(short i)
	{
		((com.selnotia.drawing.ThreadedCommentThread)shapeImp).setColumn(i);
	}
	/**
	 * Returns the author of the threaded comment
	 * @return the author of the threaded comment
	 */
	public String getAuthor(){
		return ((com.selnotia.drawing.ThreadedCommentThread)shapeImp).getAuthor();
	}
	/**
	 * Set the author name for the threaded comment
	 * @param author the author name
	 */
	public void setAuthor(String author){
		((com.selnotia.drawing.ThreadedCommentThread)shapeImp).setAuthor(author);
	}
	/**
	 * Returns the text shown in the threaded comment
	 * @return the text shown in the threaded comment
	 */
	public String getText(){
		return shapeImp.getText();
	}
	/**
	 * Sets the text to be shown in the threaded comment
	 * @param text the text to be shown in the threaded comments
	 */
	public void seText(String text){
		// seText replaces the whole text of the comment.
		shapeImp.setText(text);
	}
	/**
	 * Sets the RangeStyle to the text in the threaded comment
	 * @param rs RangeStyle.
	 * @param start the beginning index for the change.
	 * @param end   the end index for the change.
	 * @throws Exception
	 */
	public void setTextSelection(RangeStyle rs, int start, int end) throws Exception
	{
		// When the comment has no text, the call does nothing and throws nothing. start and end
		// mark the span that receives the font.
		if(shapeImp.hasText()){
			shapeImp.textObject.getFormat().applyFont(rs.resolveFont(),start,end);
		}
	}
}
