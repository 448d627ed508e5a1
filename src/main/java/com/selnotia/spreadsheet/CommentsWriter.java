/*
 * Writes a sheet's comments part, either as comments.xml or as binary records. Each format makes
 * two passes over the sheet's drawing shapes. The first pass takes the note shapes
 * (ThreadedCommentThread with shapeType 4) and gives each distinct non-null author an index in
 * order of first appearance, kept in authorIds. The second pass writes each comment with the index
 * looked up from that table, so authors must always be written before the list. Comments whose
 * author starts with "tc=" are also added to the list the caller passes in.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.opc.PackageStore;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.WrapLayout;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>This class is to write out comments.xml part of the sheet
 *
 */
public class CommentsWriter {

  /**containing a list of authors of the comments in the part.*/
  Hashtable authorIds=new Hashtable();

  /**
   * write out comments.xml part of the sheet
   */
  public void writeCommentsXml(PackageStore container,SheetImpl sheet,
      String commentsPath,RichTextWriter richTextWriter, List<ThreadedCommentThread> someThreadedComments) throws IOException,XlsException{

    // Indexes from a previous call are dropped, so author numbering restarts at 0 for every part
    // written.
    authorIds.clear();

    String contentType="application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml";

    OutputStream stream=container.createPart(commentsPath,contentType);

    // The whole part is built in memory and written to the stream in one step at the end, encoded
    // as UTF-8.
    StringWriter sw=new StringWriter();
    sw.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
    // mc:Ignorable lets readers that do not know the revision namespace skip the xr:uid attributes
    // written on each comment.
    sw.write("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "+
        "xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" "+
        "mc:Ignorable=\"xr\" xmlns:xr=\"http://schemas.microsoft.com/office/spreadsheetml/2014/revision\">");

    // This order is required: writeCommentList reads the author ids that writeAuthors stores in
    // authorIds.
    writeAuthors(sw,sheet);
    writeCommentList(sw,sheet,richTextWriter, someThreadedComments);


    sw.write("</comments>");
    stream.write((sw.toString()).getBytes("UTF-8"));
  }

  private void writeCommentList(StringWriter sw,SheetImpl sheet,RichTextWriter richTextWriter,List<ThreadedCommentThread> someThreadedComments) {
    int cShapes=sheet.getDrawingContainer().size();
    sw.write("<commentList>");

    for(int i=0;i<cShapes;i++){
      Shape shape=sheet.getDrawingContainer().get(i);
      // Same filter as writeAuthors, so every comment visited here has an author already entered
      // in the table.
      if(shape instanceof ThreadedCommentThread && shape.shapeType ==4) {
        ThreadedCommentThread p2010Thread=(ThreadedCommentThread)shape;
        String authorName= p2010Thread.getAuthor();

        int r=p2010Thread.getRow();
        short c=p2010Thread.getColumn();

        // ensureUid runs before uid is read; the xr:uid attribute is still left out whenever uid
        // is null.
        p2010Thread.ensureUid();

        String authorId = p2010Thread.uid;

        // authorId is the index writeAuthors assigned, e.g. the second distinct author on the
        // sheet is written as "1".
        sw.write("<comment ref=\""+sheet.getBook().formatAddress(r,
            c,false,false)+"\" authorId=\""+(String)authorIds.get(authorName)+"\""+(authorId!=null?" xr:uid=\""+authorId+"\"":"")+">");

        sw.write("<text>");
        writeCommentText(p2010Thread,sw,richTextWriter);
        sw.write("</text>");

        sw.write("</comment>");
        // These comments are collected in drawing order, in addition to being written to this
        // part.
        if(authorName.startsWith("tc="))
          someThreadedComments.add(p2010Thread);
      }
    }

    sw.write("</commentList>");
  }

  private void writeCommentText(ThreadedCommentThread pComment, StringWriter sw,RichTextWriter richTextWriter) {
    // A comment without text still gets an empty text element.
    if(pComment.hasText()){
      WrapLayout layout=pComment.shapeText.getLayout();
      String s=layout.getText();

      FormatRuns runs=layout.getRuns();
      // Without format runs, the whole text goes into one t element, and its line feeds are not
      // converted, unlike in the run path below.
      if(runs.isEmpty()){
        // A leading or trailing character at or below ' ' (space, tab, line feed) needs
        // xml:space="preserve" to survive reading, e.g. " note"; an empty text gets a plain t.
        if(s.length()>0
            && (s.charAt(0)<=' ' || s.charAt(s.length()-1)<=' ')){   //need to preserve the spaces, since it doesn't have a format run
          sw.write("<t xml:space=\"preserve\">");
        }else
          sw.write("<t>");

        sw.write(RichTextWriter.escapeXml(s));
        sw.write("</t>");
      }else{
        int runCount=runs.getRunCount();
        for(int runIdx=0;runIdx<runCount;runIdx++){
          // Each run spans from its own start to the next run's start, and the last one to the
          // end; text "Bob:\nHi" with runs at 0 and 4 gives "Bob:" and "\nHi".
          int startIdx=runs.getRunStart(runIdx);
          String runStr="";
          if(runIdx==runCount-1)
            runStr= s.substring(startIdx);
          else
            runStr=s.substring(startIdx,runs.getRunStart(runIdx+1));
          FontFormat font=runs.getFont(runIdx);
          sw.write("<r>");
          richTextWriter.writeFont(sw,font,"rPr");
          // line feeds are written as '\r\n'
          runStr=runStr.replaceAll("\n", "\r\n");
          // After the line-feed conversion, "\nHi" becomes "\r\nHi", which starts with '\r' and is
          // therefore written with preserve.
          if(runStr.length()>0
              && (runStr.charAt(0)<=' ' || runStr.charAt(runStr.length()-1)<=' ')){   //need to preserve the spaces
            sw.write("<t xml:space=\"preserve\">");
            sw.write(RichTextWriter.escapeXml(runStr));
            sw.write("</t>");
          }else{
            sw.write("<t>");
            sw.write(RichTextWriter.escapeXml(runStr));
            sw.write("</t>");
          }
          sw.write("</r>");
        }
      }
    }
  }

  private void writeAuthors(StringWriter sw,SheetImpl sheet) {
    int cShapes=sheet.getDrawingContainer().size();

    sw.write("<authors>");
    int idx=0;
    for(int i=0;i<cShapes;i++){
      Shape shape=sheet.getDrawingContainer().get(i);
      if(shape instanceof ThreadedCommentThread && shape.shapeType ==4){
        ThreadedCommentThread commentShape=(ThreadedCommentThread)shape;
        String authorName=commentShape.getAuthor();
        // containsKey skips repeated authors, so each name is written once; null authors get
        // neither an element nor an id.
        if(authorName!=null && !authorIds.containsKey(authorName)){
          sw.write("<author");
          if(authorName.length()>0
            && ((authorName.charAt(0)<=' ') ||
                (authorName.charAt(authorName.length()-1)<=' ')))
            sw.write(" xml:space=\"preserve\">"+RichTextWriter.escapeXml(authorName));
          else
            sw.write(">"+RichTextWriter.escapeXml(authorName));
          sw.write("</author>");
          // Ids are stored as strings because the XML path writes them straight into the authorId
          // attribute; the binary path parses them back.
          authorIds.put(authorName,String.valueOf(idx++));
        }
      }
    }

    sw.write("</authors>");
  }

  /**
   * write out binary comments part of the sheet
   */
  public void writeCommentsBiff(PackageStore container,SheetImpl sheet,
      String commentsPath,RecordWriter recordWriter, List<ThreadedCommentThread> someThreadedComments) throws IOException,XlsException{

    authorIds.clear();

    String contentType="application/vnd.ms-excel.comments";

    OutputStream stream=container.createPart(commentsPath,contentType);

    // Each record is set up by its type, filled with fields, and emitted by flushBuffer; begin and
    // end records carry only their type.
    recordWriter.setOutputStream(stream);

    // begin comments
    recordWriter.setRecordType(0x274);
    recordWriter.flushBuffer();
    // write comment substream
    {
      // write list of authors
      writeAuthorsBiff(recordWriter,sheet);

      // write comment list
      writeCommentListBiff(recordWriter,sheet, someThreadedComments);
    }
    // end comments
    recordWriter.setRecordType(0x275);
    recordWriter.flushBuffer();
  }

  private void writeAuthorsBiff(RecordWriter recordWriter, SheetImpl sheet) throws IOException {
    int cShapes=sheet.getDrawingContainer().size();

    // begin authors
    recordWriter.setRecordType(0x276);
    recordWriter.flushBuffer();

    int idx=0;
    for(int i=0;i<cShapes;i++){
      Shape shape=sheet.getDrawingContainer().get(i);
      if(shape instanceof ThreadedCommentThread && shape.shapeType ==4){
        ThreadedCommentThread commentShape=(ThreadedCommentThread)shape;
        String authorName=commentShape.getAuthor();
        if(authorName!=null && !authorIds.containsKey(authorName)){
          recordWriter.setRecordType(0x278);
          recordWriter.writeString(authorName);
          recordWriter.flushBuffer();
          authorIds.put(authorName,String.valueOf(idx++));
        }
      }
    }

    // end authors
    recordWriter.setRecordType(0x277);
    recordWriter.flushBuffer();
  }

  private void writeCommentListBiff(RecordWriter recordWriter, SheetImpl sheet, List<ThreadedCommentThread> someThreadedComments) throws IOException {
    int cShapes=sheet.getDrawingContainer().size();

    // begin comment list
    recordWriter.setRecordType(0x279);
    recordWriter.flushBuffer();

    for(int i=0;i<cShapes;i++){
      Shape shape=sheet.getDrawingContainer().get(i);
      if(shape instanceof ThreadedCommentThread && shape.shapeType ==4){
        ThreadedCommentThread p2010Thread=(ThreadedCommentThread)shape;
        String authorName= p2010Thread.getAuthor();

        int r=p2010Thread.getRow();
        short c=p2010Thread.getColumn();

        // The id was stored by writeAuthorsBiff in this same call, so parsing it gives that
        // author's index.
        int cAuthorId=Integer.parseInt((String)authorIds.get(authorName));

        // begin comment
        recordWriter.setRecordType(0x27b);
        // The comment record holds the author index, then the row twice and the column twice, then
        // four zero fields.
        recordWriter.writeInt(cAuthorId);
        recordWriter.writeInt(r);
        recordWriter.writeInt(r);
        recordWriter.writeInt(c);
        recordWriter.writeInt(c);
        recordWriter.writeInt(0);
        recordWriter.writeInt(0);
        recordWriter.writeInt(0);
        recordWriter.writeInt(0);
        recordWriter.flushBuffer();

        // write comment text
        writeCommentTextBiff(p2010Thread,recordWriter);

        // end comment
        recordWriter.setRecordType(0x27c);
        recordWriter.flushBuffer();

        // Same collection rule as the XML path: "tc=" authors are added to the caller's list.
        if(authorName.startsWith("tc="))
          someThreadedComments.add(p2010Thread);
      }
    }

    // end comment list
    recordWriter.setRecordType(0x27a);
    recordWriter.flushBuffer();
  }

  private void writeCommentTextBiff(ThreadedCommentThread pComment, RecordWriter recordWriter) throws IOException {
    // Unlike the XML path, the text is written whole, runs included, as a single formatted-text
    // record; no record is written when the comment has no text.
    if(pComment.hasText()){
      WrapLayout layout=pComment.shapeText.getLayout();

      recordWriter.setRecordType(0x27d);
      recordWriter.writeTextBuffer(layout.getFormattedText());
      recordWriter.flushBuffer();
    }
  }
}
