/*
 * Turns a VML comment shape and its x:ClientData element into a comment shape in the sheet's
 * drawing container. readComment drives the work: it reads the shape id and text, creates the
 * shape with a fresh ControlAnchor, then applies the style visibility, the client data position
 * and the textbox settings, in that order. readAnchor passes the eight anchor numbers through the
 * container's measureAnchor and then computeAnchor, which scales the offsets against cell sizes
 * and sets a placement rectangle. A shape with no client data is removed again after it has been
 * built.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeGroup;

import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntRect;
import com.selnotia.util.XlsException;

import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Parses comment definition from a Vml shape/Xml clientData
 *
 */
public class CommentShapeParser {

  /**
   * Records the fixed type "202" under the shape's id attribute in the writer's shapeTypes map, so
   * a repeated id overwrites the earlier entry.
   */
  public void readShapeId(Element shape,SheetImpl sheet,SheetDrawingWriter drawingWriter) throws XlsException{
    String sId=XmlHelper.getAttribute(shape, "id");
    sheet.getDrawingContainer();
    drawingWriter.shapeTypes.put(sId,"202");
  }

  public void readComment(Element shape,SheetImpl sheet) throws XlsException{
    // The id and text are read before the shape exists; an id of -1 means none was parsed, and
    // setShapeId is then skipped below.
    int cId=ShapeTextParser.parseShapeId(shape);
    String text=ShapeTextParser.getShapeText(cId,sheet);

    ShapeGroup list=sheet.getDrawingContainer();
    ControlAnchor myAnchor=new ControlAnchor();
    ThreadedCommentThread commentShape=list.createShape((short)4, myAnchor);

    // applyStyle must run before readClientData so that the style's visibility is set on the shape
    // before its position is read.
    applyStyle(commentShape,shape);
    applyNothing(commentShape,shape);
    boolean fVisible=readClientData(commentShape,shape);

    applyTextbox(commentShape,shape);

    if(cId!=-1)
      commentShape.setShapeId(cId);

    if(text!=null)
      commentShape.setText(text);

    // fVisible is false only when x:ClientData is missing, so such a shape is dropped again; a
    // failed removal is ignored and the shape then stays in the container.
    if(!fVisible){
      try{
        list.remove(commentShape);
      }catch(XlsException e){}
    }

  }

  /**
   * Only the textbox's style attribute is read; with no v:textbox child the shape keeps its
   * defaults.
   */
  private void applyTextbox(ThreadedCommentThread commentShape,Element element) {
    Element textBox=XmlHelper.getChild(element, "v:textbox");
    Hashtable styles = null;
    if(textBox==null)
      return;

    String style=XmlHelper.getAttribute(textBox,"style");
    styles=parseStyle(style);
    applyFlow(commentShape,styles);
  }

  private void applyFlow(ThreadedCommentThread pComment,Hashtable styles) {
    String altFlow=(String)styles.get("mso-layout-flow-alt");
    String flow=(String)styles.get("layout-flow");
    if(altFlow==null && (flow!=null && flow.equalsIgnoreCase("vertical"))){
    }
  }

  /**
   * Returns false only when the shape has no x:ClientData child; otherwise it sets the anchor, row
   * and column and returns true.
   */
  private boolean readClientData(ThreadedCommentThread commentShape,Element shape) {
    Element cu=XmlHelper.getChild(shape, "x:ClientData");
    if(cu==null)
      return false;
    Element mwcNode = XmlHelper.getChild(cu, "x:MoveWithCells");
    boolean canMove=(mwcNode!=null);
    Element swcNode = XmlHelper.getChild(cu, "x:SizeWithCells");
    boolean canResize=(swcNode!=null);

    // a note may leave out its anchor, as files of other programs do, or give one that cannot be
    // read; it then gets the box that addComment gives a new note
    Element anchor=XmlHelper.getChild(cu, "x:Anchor");
    if(anchor!=null && !isAnchorList(anchor))
      anchor=null;
    if(anchor!=null)
      readAnchor(commentShape,anchor);

    double lXobjectOrigin=0,lYobjectOrigin=0,lXobjectExtent=0,lYobjectExtent=0;
    Element rnode = XmlHelper.getChild(cu, "x:Row");
    int row=0;
    if(rnode != null) {
      // Integer.parseInt throws NumberFormatException on non-numeric text; it is not caught here,
      // so it propagates out of readComment.
      row = Integer.parseInt(XmlHelper.getText(rnode));
      commentShape.setRow(row);
    }
    Element cnode = XmlHelper.getChild(cu, "x:Column");
    int col=0;
    if(cnode != null) {
      col = Integer.parseInt(XmlHelper.getText(cnode));
      commentShape.setColumn((short)col);
    }
    // The default box starts 1.5 columns right and 0.5 rows below the cell and ends at column+4,
    // row+5; for row 2, column 3 that gives origin (4.5, 2.5) and extent (7, 7).
    lXobjectOrigin = col + 1.5;
    lYobjectOrigin = row + 0.5;
    lXobjectExtent = col + 4;
    lYobjectExtent = row + 5;
    if(anchor==null)
      ((ControlAnchor)commentShape.getAnchor()).setPosition(lXobjectOrigin, lYobjectOrigin, lXobjectExtent, lYobjectExtent);

    XmlHelper.getChild(cu, "x:TextHAlign");
    XmlHelper.getChild(cu, "x:TextVAlign");
    return true;
  }

  /**
   * Turns client offsets into anchor offsets scaled to 1024 per column width and 256 per row
   * height, and stores the raw offsets scaled by 9525 as the placement rectangle.
   */
  public void computeAnchor(ControlAnchor pAnchor,DoubleRect pBounds,IntRect clientBounds){

    // A zero width or height yields offset 0 instead of dividing by zero; each of the four sides
    // is guarded the same way.
    if(pBounds.leftWidth==0){
      pAnchor.firstColumnOffset=(short)0;
    }else{
      // The column width is divided by 1440, multiplied by 96 and truncated; for leftWidth 960
      // this gives 64, so a client left of 32 becomes 32*1024/64 = 512.
      double lDisplayOrigin = (int)(pBounds.leftWidth/1440.0*96.0);

      pAnchor.firstColumnOffset=(short)(int)(clientBounds.left*1024.0/lDisplayOrigin );
    }

    if(pBounds.rightWidth==0){
      pAnchor.lastColumnOffset=(short)0;
    }else{
      double lDisplayExtent = (int)(pBounds.rightWidth/1440.0*96.0);

      pAnchor.lastColumnOffset=(short)(int)(clientBounds.right*1024.0/lDisplayExtent );
    }

    if(pBounds.topHeight==0){
      pAnchor.firstRowOffset=(short)0;
    }else{
      // Row heights are not truncated before dividing; topHeight 300 gives 20, so a client top of
      // 10 becomes 10*256/20 = 128.
      double lDisplayOrigin = (pBounds.topHeight/1440.0*96.0);

      pAnchor.firstRowOffset=(short)(int)(clientBounds.top*256.0/lDisplayOrigin );
    }

    if(pBounds.bottomHeight==0){
      pAnchor.lastRowOffset=(short)0;
    }else{
      double lDisplayExtent = pBounds.bottomHeight/1440.0*96.0;

      pAnchor.lastRowOffset=(short)(int)((long)(clientBounds.bottom*256.0)/lDisplayExtent );
    }

    // Each client offset is multiplied by 9525, the number of EMUs per pixel at 96 dpi, so an
    // offset of 10 becomes 95250.
    IntRect r=new IntRect((int)(clientBounds.left*9525.0), (int)(clientBounds.top*9525.0), (int)(clientBounds.right*9525.0), (int)(clientBounds.bottom*9525.0));
    pAnchor.placement=r;

  }

  private void readAnchor(ThreadedCommentThread commentShape, Element element) {
    /* row and col offset defined in the ClientData element
    <Anchor>
       52, 29, 21, 0, 62, 218, 19, 39
    </Anchor>*/
    try{
      String anchorValue=XmlHelper.getText(element).trim();
      String[] anchorSplit = anchorValue.split(",");

      //fetch the bounds from ClientData, in x,y,cx,cy=col,colOff,row,rowOff
      ControlAnchor pAnchor=(ControlAnchor)commentShape.getAnchor();
      // Items at even positions (0, 2, 4, 6) go to the anchor's first/last setters in the order
      // shown, and the odd positions (1, 3, 5, 7) form the client bounds passed to computeAnchor.
      int lColumn1 = Integer.parseInt(anchorSplit[2].trim());
      int lColumnOffset1 = Integer.parseInt(anchorSplit[0].trim());
      int lRow1 = Integer.parseInt(anchorSplit[6].trim());
      int lRowOffset1 = Integer.parseInt(anchorSplit[4].trim());
      pAnchor.setFirstRow(lColumn1);
      pAnchor.setFirstColumn(lColumnOffset1);
      pAnchor.setLastRow(lRow1);
      pAnchor.setLastColumn(lRowOffset1);

      IntRect clientBounds=new IntRect();
      short lColumn = (short)Integer.parseInt(anchorSplit[3].trim());
      short lColumnOffset = (short)Integer.parseInt(anchorSplit[1].trim());
      short lRow = (short)Integer.parseInt(anchorSplit[7].trim());
      short lRowOffset = (short)Integer.parseInt(anchorSplit[5].trim());
      clientBounds.setBounds(lColumnOffset, lColumn, lRowOffset, lRow);
      DoubleRect offset=new DoubleRect();

      // measureAnchor fills offset from the anchor just set, and computeAnchor divides the client
      // bounds by those measured sizes.
      ShapeGroup objectList=commentShape.container;
      objectList.measureAnchor(pAnchor,offset);

      computeAnchor(pAnchor,offset,clientBounds);
      commentShape.setAnchor(pAnchor);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Accepts text only when its first eight comma-separated items all parse as integers; items past
   * the eighth are ignored, and any parse error gives false.
   */
  private boolean isAnchorList(Element element) {
    try{
      String[] items=XmlHelper.getText(element).trim().split(",");
      if(items.length<8)
        return false;
      for(int i=0;i<8;i++)
        Integer.parseInt(items[i].trim());
      return true;
    }catch(Exception e){
      return false;
    }
  }

  /**
   * Splits on ';' and at the first ':' of each item, trimming both parts; items without a colon
   * are skipped and a repeated name keeps the last value. For example, "visibility:hidden;
   * width:10pt" gives {visibility=hidden, width=10pt}.
   */
  private Hashtable parseStyle(String style){
    Hashtable styleDic=new Hashtable();
    if(style!=null){
    String[] itemStrings = style.split(";");
    for (int i = 0; i < itemStrings.length; i++) {
      int pos=itemStrings[i].indexOf(':');
      if(pos>=0){
        String name= itemStrings[i].substring(0, pos).trim();
        String value= itemStrings[i].substring(pos+1).trim();
        styleDic.put(name, value);
      }
    }
    }
    return styleDic;
  }

  private void applyNothing(ThreadedCommentThread commentShape,Element element){
  }

  private void applyStyle(ThreadedCommentThread commentShape,Element element){
    String sStyle = XmlHelper.getAttribute(element,"style");
    Hashtable styles=parseStyle(sStyle);
    applyVisibility(commentShape,styles);
  }

  /**
   * An absent visibility key leaves the flag unchanged; any value other than "visible", compared
   * case-insensitively, hides the shape.
   */
  private void applyVisibility(ThreadedCommentThread commentShape,Hashtable styles){
    String vis=(String)styles.get("visibility");
    if(vis!=null)
      commentShape.visible=vis.equalsIgnoreCase("visible");
  }
}
