/*
 * Wraps a SheetRef and exposes comment fields through it. The row, column and author calls cast
 * the ref to CommentRef, so they need a CommentRef and throw ClassCastException for any other ref.
 * The text calls use SheetRef directly.
 */
package com.selnotia;

import com.selnotia.registry.CommentRef;
import com.selnotia.registry.SheetRef;

public class TextboxShape {
	private SheetRef ref;

	TextboxShape(SheetRef ref){
		this.ref = ref;
	}

	public short getRow(){
		return ((CommentRef)ref).getRow();
	}
	
	public void setRow(short row){
		((CommentRef)ref).setRow(row);
	}
	
	public short getCol(){
		return ((CommentRef)ref).getCol();
	}
	
	public void setCol(short col){
		((CommentRef)ref).setCol(col);
	}
	
	public String getAuthor(){
		return ((CommentRef)ref).getAuthor();
	}
	
	public void setAuthor(String author){
		((CommentRef)ref).setAuthor(author);
	}
	
	public String getText(){
		return ref.getText();
	}
	
	public void seText(String txt){
		ref.setText(txt);
	}
	
	
	
	
}
