/*
 * Reads a VML form-control shape into a CheckBoxObject on the bound sheet and applies its
 * x:ClientData settings. bindSheet stores the host sheet, which parseControl then uses for the
 * shape text and the drawing container, so bindSheet must be called first. parseControl builds the
 * control, adds it to the container, keeps the shape's XML without its declaration as vmlSource,
 * and then calls applyTextProperties to copy anchor flags, formulas, selection and list options.
 * styleLength and toPixels convert CSS-like lengths with mm or pt suffixes to pixels at 96 dpi.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeGroup;

import com.selnotia.drawing.Shape;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.util.XlsException;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Parses a form control shape definition from a Vml shape/Xml clientData
 *
 */
public class ControlShapeParser extends ShapeTextParser {

  @Override
  protected boolean applyTextProperties(Element elementCData, com.selnotia.drawing.Shape pShape)
  {
    // Returns false only when the shape has no client data; otherwise the settings are applied and
    // true is returned.
    if (elementCData == null)
      return false;

    CheckBoxObject pObject=(CheckBoxObject)pShape;
    CheckBoxObject.ControlSettings controlSettings = (CheckBoxObject.ControlSettings)pObject.getSettings();
    ShapeObject shapeObject = pObject.shapeObject;
    ControlAnchor myAnchor=(ControlAnchor)pShape.getAnchor();

    String objecttype = XmlHelper.getAttribute(elementCData, "ObjectType");
    // A "List" object changes the controlType of 20 that parseControl set to 18, and the writer
    // maps 18 back to "List".
    if ( objecttype.equalsIgnoreCase("List")) {
      pObject.controlType = 18;
      shapeObject.objectType = 18;
    }

    //MoveWithCells & SizeWithCells
    myAnchor.moveWithCells = true;
    // Both flags default to true; a present element counts as true when its text is empty or
    // "true", and any other text makes it false.
    myAnchor.sizeWithCells = true;
    Element mwcNode = XmlHelper.getChild(elementCData, "x:MoveWithCells");
    if (mwcNode != null) {
      String mwc = XmlHelper.getText(mwcNode);
      myAnchor.moveWithCells = (mwc == null || mwc.length()==0 || mwc.equalsIgnoreCase("true"));
    }
    Element swcNode = XmlHelper.getChild(elementCData, "x:SizeWithCells");
    if (swcNode != null) {
      String mwc = XmlHelper.getText(swcNode);
      myAnchor.sizeWithCells = (mwc == null || mwc.length()==0 || mwc.equalsIgnoreCase("true"));
    }

    Element node = XmlHelper.getChild(elementCData, "x:FmlaLink");
    if (node!=null) {
      String fmla = XmlHelper.getText(node);
      pObject.setFmlaLink(fmla);
    }

    Element fmlaRange=XmlHelper.getChild(elementCData, "x:FmlaRange");
    if(fmlaRange!=null) {
      String range=XmlHelper.getText(fmlaRange);
      pObject.setFmlaRange(range);
    }

    Element anchor=XmlHelper.getChild(elementCData, "x:Anchor");
    if(anchor!=null) {
      applyInsets(pObject,anchor);
    }

    Element alnode = XmlHelper.getChild(elementCData, "x:AutoLine");
    if (alnode != null) {
      String sb = XmlHelper.getText(alnode);
      // AutoLine uses the same rule as MoveWithCells: empty text or "true" sets frozen to true.
      controlSettings.frozen=(sb == null || sb.length()==0 || sb.equalsIgnoreCase("true"));
    }

    int SelectedIndex=0;
    int Selected2=0;
    Element selNode = XmlHelper.getChild(elementCData, "x:Sel");
    if (selNode != null) { //DefaultSelected
      int Selected = (int)XmlHelper.getNumber(selNode);
      controlSettings.setSelectedIndex(Selected,false);
      Selected2=Selected;
    }

    Element ddlNode = XmlHelper.getChild(elementCData, "x:DropLines");
    if (ddlNode != null) { //DropDownLines
      controlSettings.lineWidth = (int)XmlHelper.getNumber(ddlNode);
    }

    controlSettings.visible = true;

    // The mere presence of NoThreeD2 clears visible, whatever its text is.
    Element threeDnode = XmlHelper.getChild(elementCData, "x:NoThreeD2"); //No3D
    if (threeDnode != null) {
      controlSettings.visible = false;
    }

    int mode=0;
    Element stNode = XmlHelper.getChild(elementCData, "x:SelType");
    if (stNode != null) {
      String st = XmlHelper.getText(stNode); // 0 single, 1 multi, 2 extend
      // Any text other than Multi or Extend keeps single mode 0.
      if (st.equalsIgnoreCase("Multi"))
        mode=1;
      else if(st.equalsIgnoreCase("Extend")) {
        mode=2;
      }
    }

    Element msNode = XmlHelper.getChild(elementCData, "x:MultiSel");
    if (msNode != null) {
      String sl = XmlHelper.getText(msNode);
      // MultiSel holds 1-based item numbers; for "1,3" the array starts with length 2, index 1
      // marks slot 0, and index 3 grows the array to length 3 and marks slot 2.
      String[] indecies=sl.trim().split(",");
      boolean[] selected=new boolean[indecies.length];
      for(int i=0;i<indecies.length;i++) {
        int index=Integer.parseInt(indecies[i].trim());
        if(index<selected.length)
          selected[index-1]=true;
        else {
          boolean[] newArray=new boolean[index];
          System.arraycopy(selected,0,newArray,0,selected.length);
          selected=newArray;
          selected[index-1]=true;
        }
      }
      controlSettings.setHiddenPoints(mode,selected);
    }

    return true;
  }

  public boolean parseControl(Element elementShape, Shape pShape,
                           Relationships rel,String ctlBin) throws XlsException {
    // The shape text is looked up by id on host, which bindSheet must have set.
    int shapeId=this.parseShapeId(elementShape);
    String text=getShapeText(shapeId,host);

    ShapeGroup list=host.getDrawingContainer();
    ControlAnchor myAnchor=new ControlAnchor();
    list.getSheet().layoutChanged();

    CheckBoxObject checkBox=null;
    try{
      // With a parsed id the control reuses it; otherwise it is built around the new anchor. A
      // construction failure is printed and returns false before anything is added.
      if(shapeId!=-1)
        checkBox=new CheckBoxObject(host,shapeId);
      else
        checkBox=new CheckBoxObject(host,myAnchor);
    }
    catch(Exception e){
      e.printStackTrace();
      return false;
    }

    // The control is given the new anchor and type 20, initialized, and added to the container
    // before text and settings are applied.
    checkBox.setAnchor(myAnchor);
    checkBox.controlType=20;
    checkBox.initialize();

    list.add(checkBox);
    list.refresh();

    if(text!=null)
      checkBox.setText(text);

    //Serialize the element back to a string without the xml declaration
    StringWriter sw=new StringWriter();
    try{
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.transform(new DOMSource(elementShape), new StreamResult(sw));
      String xml=sw.toString();
      // Drops everything up to and including the "?>" that closes the XML declaration the
      // Transformer writes.
      xml=xml.substring(xml.indexOf("?>")+2);
      checkBox.vmlSource =xml;
    }catch (Exception e){
      e.printStackTrace();
    }

    if(XmlHelper.hasAttribute(elementShape,"style")){
      applyStyle(XmlHelper.getAttribute(elementShape, "style"),checkBox);
    }

    Element clientData=XmlHelper.getChild(elementShape, "x:ClientData");
    // A false result here still leaves the control in the container, because it was added above.
    return applyTextProperties(clientData,checkBox);
  }

  public com.selnotia.drawing.Shape bindSheet(Element elementShape,SheetImpl sh){
    // Stores the sheet for parseControl to use and always returns null.
    host=sh;
    return null;
  }

  private void applyStyle(String sStyle, Shape shape){
    ControlAnchor anchor=(ControlAnchor)shape.getAnchor();
    HashMap styles=parseStyle(sStyle);
    // Each length is converted to pixels by styleLength and truncated to an int.
    int x=(int)styleLength(styles,"margin-left");
    int y=(int)styleLength(styles,"margin-top");
    int width=(int)styleLength(styles,"width");
    int height=(int)styleLength(styles, "height");
  }

  private double styleLength(HashMap styles,String attr) {
    String v=(String)styles.get(attr);
    // A missing key counts as 0, and a value without a suffix is taken as pixels.
    if(v==null) return 0;
    String unit="Pixel";
    if(v.length()>=2){
      String lastTwo=v.substring(v.length()-2);
      //Check whether the value ends with a unit suffix, example: 43mm
      boolean isUnit=true;
      // The last two characters are cut off as a unit whenever the first of them is not a digit,
      // so "43mm" becomes 43 mm, while "px" is also cut but leaves the unit as Pixel.
      String first=lastTwo.substring(0,1);
      try{
        Double.parseDouble(first);
        isUnit=false;
      }catch(Exception e){}
      if(isUnit)
        v=v.substring(0,v.length()-2);
      if(lastTwo!=null){
        if(lastTwo.equals("mm"))
          unit="Millimeter";
        else if(lastTwo.equals("pt"))
          unit="Point";
      }
    }
    // For example, "43pt" becomes 43 with unit Point, giving 43*96/72 ≈ 57.33 pixels.
    return toPixels(Double.parseDouble(v),unit);
  }

  static int parseHAlign(String s) {
    // Maps a unit name, compared case-insensitively, to its index in toPixels' factor table;
    // unknown names fall back to 0, Display.
    int ha=0;
    if(s.equalsIgnoreCase("Display"))
      ha= 0;
    else if(s.equalsIgnoreCase("Document"))
      ha= 1;
    else if(s.equalsIgnoreCase("Inch"))
      ha= 2;
    else if(s.equalsIgnoreCase("Millimeter"))
      ha= 3;
    else if(s.equalsIgnoreCase("Centimeter"))
      ha= 4;
    else if(s.equalsIgnoreCase("Pixel"))
      ha= 5;
    else if(s.equalsIgnoreCase("Point"))
      ha= 6;
    else if(s.equalsIgnoreCase("EMU"))
      ha= 7;
    return ha;
  }

  /**
   * Multiplies by the factor for the unit at 96 dpi; for example, 10 Millimeter gives 10*96/25.4 ≈
   * 37.8 pixels.
   */
  static double toPixels(double v,String xUnit){
    double dpi=96;
    double pu0=(dpi/75); //Display
    double pu1=(dpi/300); //Document 1/300 inch
    double pu2=dpi;//Inch 1 inch
    double pu3=(dpi/25.4);//Milimeter 1mm
    double pu4=(dpi/2.54);//Centimeter 1cm
    double pu5=1;//Pixel 1pixel
    double pu6=(dpi/72);//Point 1point
    double pu7=dpi/72/12700; //EMU	12700 EMUs/pt.

    double[] pu={pu0,pu1,pu2,pu3,pu4,pu5,pu6,pu7};

    return v * pu[parseHAlign(xUnit)];
  }
}
