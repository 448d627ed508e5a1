/*
 * Refers to an external book plus a first and a last name index. compare only tests equality: it
 * returns 0 when the book is the same object and both indexes match, and 1 otherwise.
 * setUsedIndexFlag passes the use mark on to whatever the indexes select.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

public class CommentShape extends HitFlagged {
  public ExternalBook book;
  public short firstIndex;
  public short lastIndex;

  @Override
  public Mutable newInstance(CopyInfo context) {
    return new CommentShape();
  }

  @Override
  public int compare(Const obj) {
    CommentShape other = (CommentShape) obj;
    return book == other.book && firstIndex == other.firstIndex &&
      lastIndex == other.lastIndex ? 0 : 1;
  }

  @Override
  public void copy(Const obj, CopyInfo context) {
    CommentShape original = (CommentShape) obj;
    book = original.book;
    firstIndex = original.firstIndex;
    lastIndex = original.lastIndex;
  }

  @Override
  public void setUsedIndexFlag() {
    super.setUsedIndexFlag();
    // A firstIndex of 0 or more marks that name, and lastIndex too when it is larger; -2 marks the
    // book; any other negative value sets marked on book.book.
    if (firstIndex >= 0) {
      book.getNameAt(firstIndex).setUsedIndexFlag();
      if (lastIndex > firstIndex)
        book.getNameAt(lastIndex).setUsedIndexFlag();
    } else if (firstIndex == -2)
      book.setUsedIndexFlag();
    else
      book.book.marked = true;
  }

  CommentShape() {
  }

  CommentShape(ExternalBook bk, int first, int last) {
    book = bk;
    firstIndex = (short) first;
    lastIndex = (short) last;
  }
}
