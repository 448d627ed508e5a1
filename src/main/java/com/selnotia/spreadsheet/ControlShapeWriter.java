/*
 * Writes a form control as a VML v:shape with an x:ClientData block, the reverse of the fields
 * ControlShapeParser reads. write measures the control's bounds on its sheet, derives pageSize
 * from the height, and then calls writeClientData, which reads pageSize, so the field carries
 * state between these two calls. writeClientData fills zero settings with defaults before writing
 * them. writeHeader emits the shapetype with id _x0000_t201 that every written shape refers to
 * through its type attribute.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.style.DoubleRect;
import com.selnotia.units.UnitConverter;

import java.io.StringWriter;

/**
 * Writes one control shape
 *
 */
public class ControlShapeWriter extends CellInfoFormatter{

  /**
   * Set by write from the control's height and read by writeClientData in the same call, so a
   * value from an earlier control never reaches the next one.
   */
  private int pageSize=0;

  /**
   * Writes the vml shape tag of a form control
   */
  @Override
  public void write(StringWriter sw,Shape shape, SheetDrawingWriter drawingWriter) {
    CheckBoxObject pObject=(CheckBoxObject)shape;
    ControlAnchor ctlAnchor=(ControlAnchor)pObject.getAnchor();

    DoubleRect rectF=new DoubleRect();
    pObject.container.getSheet().getBounds(ctlAnchor, rectF);

    double iheight=UnitConverter.convert((float)rectF.getHeight(),
                      2,3);
    // The converted height is divided by 10 and truncated; a height of 120 gives 12, which later
    // becomes the page increment because it is above 5.
    pageSize=(int)(iheight/10.0);

    // The style lengths are written as raw numbers without a unit suffix.
    sw.write("<v:shape id=\"_x0000_s"+pObject.getShapeId()+"\""+
              " type=\"#_x0000_t201\""+
              " style=\"position:absolute;margin-left:"+rectF.left+";margin-top:"+rectF.top+";width:"+
                      rectF.getWidth()+";height:"+rectF.getHeight()+"\">");
    writeClientData(sw,pObject);
    sw.write("</v:shape>");
  }

  private void writeClientData(StringWriter sw,CheckBoxObject pObject){

    CheckBoxObject.ControlSettings pCS = (CheckBoxObject.ControlSettings)pObject.getSettings();
    ShapeObject shapeObject = pObject.shapeObject;
    ControlAnchor pCA = (ControlAnchor) (pObject).getAnchor();

    boolean fComboBox=false;
    String type="Drop";
    // Only controlType 18 is written as "List"; every other type is written as "Drop".
    if (pObject.controlType == 18) {
      fComboBox=true;
      type="List"; //ListBox
    }

    sw.write("<x:ClientData ObjectType=\""+type+"\">");

    if(pCA.moveWithCells)
      sw.write("<x:MoveWithCells>true</x:MoveWithCells>");
    if(pCA.sizeWithCells)
      sw.write("<x:SizeWithCells>true</x:SizeWithCells>");
    String bounds=formatBounds(pObject);
    sw.write("<x:Anchor>"+bounds+"</x:Anchor>");

    sw.write("<x:AutoLine>"+(pCS.frozen?"true":"false")+"</x:AutoLine>");

    // write formula linked cell
    String fmlaLink = pObject.getFmlaLink();
    if ( fmlaLink != null )
      sw.write("<x:FmlaLink>"+escapeFormulaXml(fmlaLink)+"</x:FmlaLink>");

    int Selected = pCS.getSelectedIndex();

    int Value=pCS.offset;
    int Min=pCS.minValue;
    int Max=pCS.maxValue;
    int Increment=pCS.stepValue;
    int PageIncrement=pCS.scale;
    int _TmpLinkedCellImportValue=pCS.getStartRow();
    int Width=pCS.barWidth;
    int intDDL=pCS.lineWidth;
    int SelectAll=pCS.hiddenCount;
    boolean[] pSelectedItems=pCS.hiddenPoints;

    // A non-list control with Max 0 gets 64; a selected index from 1 to 9 then adds 2, so a
    // selected index of 3 gives a Max of 66.
    if (Max == 0 && !fComboBox)
      Max = 64;  // set default value to 64

    // small selected values get a larger range
    if ( Selected > 0 && Selected < 10 )
      Max += 2;

    if ( Increment == 0 )
      Increment = 1;

    if ( PageIncrement == 0 )
      PageIncrement = 10;

    // processing for small range
    if ( Selected > 0 && Selected < 10 )
      PageIncrement = Selected + 4;

    if(pageSize>5)
      PageIncrement = pageSize;

    if ( Width == 0 )
      Width = 16;  // set default value to 16

    if ( intDDL == 0 )
      intDDL = 8;

    sw.write("<x:Val>"+Value+"</x:Val>");
    sw.write("<x:Min>"+Min+"</x:Min>");
    sw.write("<x:Max>"+Max+"</x:Max>");
    sw.write("<x:Inc>"+Increment+"</x:Inc>");
    sw.write("<x:Page>"+PageIncrement+"</x:Page>");
    sw.write("<x:Dx>"+Width+"</x:Dx>");

    // write formula source range
    String fmlaRange = pObject.getFmlaRange();
    if ( fmlaRange != null )
      sw.write("<x:FmlaRange>"+escapeFormulaXml(fmlaRange)+"</x:FmlaRange>");

    sw.write("<x:Sel>"+pCS.getSelectedIndex()+"</x:Sel>");

    if(!pCS.visible)
      sw.write("<x:NoThreeD2 />");

    // The selection type is Multi or Extend only for list controls with hiddenCount 1 or 2;
    // everything else is Single.
    String slType = "Single"; // 0 single, 1 multi, 2 extend
    if (fComboBox) {
      if ( SelectAll == 1)
        slType="Multi";
      else if ( SelectAll == 2)
        slType="Extend";
    }
    sw.write("<x:SelType>"+slType+"</x:SelType>");

    String sb = "";
    if (fComboBox && SelectAll != 0) {

      int i;
      boolean fFirstItem = true;
      int cItems = pSelectedItems.length;
      // Selected slots are written as 1-based numbers, so {true, false, true} becomes "1,3",
      // matching what the parser reads back.
      for ( i = 0; i < cItems; i++) {
        if ( pSelectedItems[i] ) {
          sb += (fFirstItem?"":",")+(i+1);
          fFirstItem = false;
        }
      }
      if ( sb.length()>0 )
         sw.write("<x:MultiSel>"+sb+"</x:MultiSel>");
    }

    sw.write("<x:LCT>Normal</x:LCT>");

    // Drop style and line count are written only for type 20, the type parseControl gives every
    // control.
    if (pObject.controlType == 20) {
      sw.write("<x:DropStyle>Combo</x:DropStyle>");
      sw.write("<x:DropLines>"+intDDL+"</x:DropLines>");
    }

    sw.write("</x:ClientData>");
  }

  private static String escapeFormulaXml(String s){
    // Ampersands are replaced first so the entities added afterwards are not escaped again; for
    // example, "A1<B1" becomes "A1&lt;B1".
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
  }

  @Override
  public void writeHeader(StringWriter sw){
    // Defines shapetype 201 as a 21600-unit rectangle path; it must be written before any shape
    // whose type attribute points to #_x0000_t201.
    sw.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\">");
    sw.write("<v:stroke joinstyle=\"miter\"/>");
    sw.write("<v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>");
    sw.write("<o:lock v:ext=\"edit\" shapetype=\"t\"/>");
    sw.write("</v:shapetype>");
  }

}
