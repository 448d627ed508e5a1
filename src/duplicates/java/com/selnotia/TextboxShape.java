/*
 * Wraps a drawing shape. Row, column and author access goes to it as a ThreadedCommentThread,
 * while text goes through Shape directly.
 */
package com.selnotia;

import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.drawing.Shape;

public class TextboxShape {
   private Shape note;

   /**
    * The shape is stored as given, with no type check.
    */
   TextboxShape(Shape note) {
      this.note = note;
   }

   public short getRow() {
      // Every accessor except the text pair casts the shape, so it throws ClassCastException
      // unless the shape is a ThreadedCommentThread.
      ThreadedCommentThread com = (ThreadedCommentThread)this.note;
      return com.getRow();
   }

   public void setRow(short row) {
      ThreadedCommentThread com = (ThreadedCommentThread)this.note;
      com.setRow(row);
   }

   public short getCol() {
      ThreadedCommentThread com = (ThreadedCommentThread)this.note;
      return com.getCol();
   }

   public void setCol(short col) {
      ThreadedCommentThread com = (ThreadedCommentThread)this.note;
      com.setCol(col);
   }

   public String getAuthor() {
      ThreadedCommentThread com = (ThreadedCommentThread)this.note;
      return com.getAuthor();
   }

   public void setAuthor(String author) {
      ThreadedCommentThread com = (ThreadedCommentThread)this.note;
      com.setAuthor(author);
   }

   public String getText() {
      return this.note.getText();
   }

   /**
    * Writes the text through Shape without a cast, so it works for any wrapped shape.
    */
   public void seText(String text) {
      this.note.setText(text);
   }
}
