/*
 * Serializes a sheet's comments into an OOX comments part, either as SpreadsheetML XML or as a
 * binary record stream. Each public writer clears authorIndex, writes the author list, then writes
 * the comment list. The author pass gives each distinct author a sequential index, and the comment
 * pass reads those indexes back, so the authors must be written first. Only drawings that are
 * Comment instances with objectType 4 are written, and a null author is keyed as the empty string.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Comment;
import com.selnotia.drawing.Shape;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 *  Writes comments to OOX
 *
 */
public class CommentsWriter {
	/**
	 * Maps an author string to its index as a decimal string, so the first author seen gets "0".
	 * Both writers share this map.
	 */
	Hashtable authorIndex=new Hashtable();	// maps author to index
	public CommentsWriter() {
	}

	public void writeCommentsXml(com.selnotia.xml.PackageWriter ooxWriter, BookHolder bh, String partName, XmlEscaper escaper) throws IOException, com.selnotia.util.SheetException   
	{
		// Indexes restart at 0 for each part, so entries left from an earlier call must not be
		// reused.
		authorIndex.clear();
		OutputStream outS=ooxWriter.createPart(partName, "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");
		StringWriter sw=new StringWriter();
		sw.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
		sw.write("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");

		writeAuthors(sw, bh);

		writeCommentList(sw, bh, escaper);

		sw.write("</comments>");
		// The whole document is built in memory and then encoded as UTF-8, which matches the
		// encoding named in the XML declaration.
		outS.write(sw.toString().getBytes("UTF-8"));
	}

	/**
	 *  writes out list of comment objects
	 */
	private void writeCommentList(StringWriter sw, BookHolder bh, XmlEscaper escaper) {
		int j=bh.getDrawings().getCount();
		sw.write("<commentList>");
		for (int i=0;i<j;i++){
			Shape o=bh.getDrawings().get(i);
			if (o instanceof Comment&& o.objectType==4){
				Comment comment=(Comment)o;
				String author=comment.getAuthor();
				short row=comment.getRow();
				short col=comment.getCol();
				comment.getCellRef();
				// The ref attribute comes from the comment's row and column, converted to a cell
				// name by the book.
				String cellRef=bh.getBook().getCellName(row, col, false, false);
				// Null is mapped to "" exactly as in writeAuthors, so the lookup finds the id
				// written there.
				String authorId=(String)authorIndex.get(author==null?"":author);
				sw.write("<comment ref=\""+cellRef+"\" authorId=\""+authorId+"\">");
				sw.write("<text>");
				writeRichText(comment, sw, escaper);
				sw.write("</text>");
				sw.write("</comment>");
			}
		}
		sw.write("</commentList>");
	}
	
	/**
	 * writes richtext for a comment
	 */
	private void writeRichText(Comment comment, StringWriter sw, XmlEscaper escaper) {
		com.selnotia.common.RichText insertRichText;
		if (comment.hasText()) {
			insertRichText = comment.text.getRichText();
			String plainText = insertRichText.getPlainText();
			com.selnotia.common.RunList rfl = insertRichText.getRuns();
			int k = rfl.getCount();

			// Each run spans from its own start to the next run's start, and the last run runs to
			// the end of the text. For "Hello world" with starts 0 and 5, the runs are "Hello" and
			// " world".
			for (int j = 0; j < k; ++j) {
				int l = rfl.getStart(j);

				String t;
				if (j == k - 1) {
					t = plainText.substring(l);
				} else {
					t = plainText.substring(l, rfl.getStart(j + 1));
				}

				com.selnotia.common.FontFormat ano = rfl.getFormat(j);
				sw.write("<r>");
				escaper.writeRunProperties(sw, ano, "rPr");

				// Line feeds become CRLF before escaping.
				t = t.replaceAll("\n", "\r\n");
				// Text whose first or last character is a space or a control character (<= ' ')
				// gets xml:space="preserve". For example, " world" is marked, and an empty run
				// gets a plain t element.
				if(t.length()>0 && (t.charAt(0)<=' ' || t.charAt(t.length()-1)<=' ')) {
					sw.write("<t xml:space=\"preserve\">");
					sw.write(XmlEscaper.escape(t));
					sw.write("</t>");
				} else {
					sw.write("<t>");
					sw.write(XmlEscaper.escape(t));
					sw.write("</t>");
				}
				sw.write("</r>");
			}

		}
	}


	/**
	 * writes out author string ids
	 */
	private void writeAuthors(StringWriter sw, BookHolder bh) {
		int k=0,j=bh.getDrawings().getCount();
		sw.write("<authors>");
		for (int i=0;i<j;i++){
			Shape o=bh.getDrawings().get(i);
			if (o instanceof Comment &&o.objectType==4){
				Comment comment=(Comment)o;
				String author=comment.getAuthor()==null?"":comment.getAuthor();
				// Authors are written and numbered only on first appearance. For the authors A, B,
				// A, the indexes are A=0 and B=1.
				if (author!=null && (!authorIndex.containsKey(author))){
					sw.write("<author");
					// preserve leading or trailing whitespace
					if (author.length()>0 && (author.charAt(0)<=' '||author.charAt(author.length()-1)<=' '))
						sw.write(" xml:space=\"preserve\">"+XmlEscaper.escape(author));	
					else
						sw.write(">"+XmlEscaper.escape(author));
					sw.write("</author>");
					authorIndex.put(author, String.valueOf(k++));
				}
			}
		}
		sw.write("</authors>");
	}

	/**
	 * writes the binary comments biff record
	 */
	public void writeCommentsBinary(com.selnotia.xml.PackageWriter ooxWriter, BookHolder bh, String partName, BinaryWriter writer) throws IOException , com.selnotia.util.SheetException   
	{
		authorIndex.clear();
		OutputStream outS=ooxWriter.createPart(partName, "application/vnd.ms-excel.comments");
		writer.setOutput(outS);
		// Empty records 628 and 629 open and close the part, with the author and comment blocks
		// written between them.
		writer.beginRecord(628);
		writer.endRecord();

		writeAuthorsBinary(writer,bh);

		writeCommentObjects(writer, bh);

		writer.beginRecord(629);
		writer.endRecord();
	}
	/**
	 * writes authors list to biff record
	 */
	private void writeAuthorsBinary(BinaryWriter w,BookHolder bh) throws IOException  
	{
		int k=0,j=bh.getDrawings().getCount();
		w.beginRecord(630);
		w.endRecord();
		for (int i=0;i<j;i++){
			Shape o=bh.getDrawings().get(i);
			if (o instanceof Comment &&o.objectType==4){
				Comment comment=(Comment)o;
				String author=comment.getAuthor()==null?"":comment.getAuthor();
				// The same numbering as writeAuthors is used, so writeCommentObjects can parse
				// these ids.
				if (author!=null && (!authorIndex.containsKey(author))){
					w.beginRecord(632);
					w.writeString(author);
					w.endRecord();
					authorIndex.put(author, String.valueOf(k++));
				}
			}
		}
		w.beginRecord(631);
		w.endRecord();
	}
	/**
	 * writes all comment objects in sheet
	 */
	private void writeCommentObjects(BinaryWriter w, BookHolder bh) throws IOException  
	{
		int j=bh.getDrawings().getCount();
		w.beginRecord(633);
		w.endRecord();
		for (int i=0;i<j;i++){
			Shape o=bh.getDrawings().get(i);
			if (o instanceof Comment&& o.objectType==4){
				Comment comment=(Comment)o;
				String author=comment.getAuthor();
				short row=comment.getRow();
				short col=comment.getCol();
				// This parses the index string stored by writeAuthorsBinary, so the author pass
				// must have run first.
				int authorIndexVal=Integer.parseInt((String)authorIndex.get(author==null?"":author));

				// The start and end are both set to the comment's cell, so the anchor covers one
				// cell. Four zero ints follow it in the record.
				int startR=row, 
				endR=row,
				startC=col,
				endC=col;
				w.beginRecord(635);
				w.writeInt(authorIndexVal);
				w.writeInt((short)startR);
				w.writeInt((short)endR);
				w.writeInt((short)startC);
				w.writeInt((short)endC);
				w.writeInt(0);
				w.writeInt(0);
				w.writeInt(0);
				w.writeInt(0);
				w.endRecord();

				// write rich text 
				writeRichTextBinary(comment,w);

				w.beginRecord(636);
				w.endRecord();
			}
		}
		w.beginRecord(634);
		w.endRecord();
	}

	/**
	 * writes out rich text to biff record data
	 */
	private void writeRichTextBinary(Comment comment, BinaryWriter w)  
	throws IOException  
	{
		// The rich text is written as its byte form in a single 637 record. A comment without text
		// gets no record.
		if (comment.hasText()){
			com.selnotia.common.RichText obj=comment.text.getRichText();
			w.beginRecord(637);
			w.writeBytes(obj.getBytes());
			w.endRecord();
		}
	}

}
