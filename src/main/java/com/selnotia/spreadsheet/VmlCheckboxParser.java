package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.util.XlsException;

import org.w3c.dom.Element;

/**
 * Parses a check box form control from its VML shape and x:ClientData, the counterpart of
 * CheckBoxVmlWriter: the caption, the anchor, whether it moves and sizes with the cells, the
 * checked state, the linked cell and the 3-D look.
 */
public class VmlCheckboxParser extends ShapeTextParser {

  public void setSheet(Element elementShape, SheetImpl sheet) {
    host = sheet;
  }

  /**
   * Adds the check box of the shape element to the sheet's drawing; false when the element has
   * no client data.
   */
  public boolean parseCheckbox(Element elementShape, Shape shape, Relationships rel, String ctlBin) throws XlsException {
    int shapeId = parseShapeId(elementShape);
    String text = getShapeText(shapeId, host);

    ShapeGroup list = host.getDrawingContainer();
    ControlAnchor anchor = new ControlAnchor();
    CheckBoxObject checkBox = shapeId != -1 ? new CheckBoxObject(host, shapeId) : new CheckBoxObject(host, anchor);
    checkBox.setAnchor(anchor);
    checkBox.parentList = list;
    checkBox.controlType = 11;
    checkBox.objectKind = 11;
    checkBox.initialize();
    list.add(checkBox);
    list.refresh();
    // The caption and its font as the text box gives them; a drawing shape's text comes first.
    Element textBox = XmlHelper.getChild(elementShape, "v:textbox");
    if (textBox != null)
      applyElementStyle(textBox, checkBox);
    if (text != null)
      checkBox.setText(text);

    return applyTextProperties(XmlHelper.getChild(elementShape, "x:ClientData"), checkBox);
  }

  @Override
  protected boolean applyTextProperties(Element clientData, Shape shape) {
    if (clientData == null)
      return false;
    CheckBoxObject checkBox = (CheckBoxObject) shape;
    ChartSeries settings = checkBox.getSettings();
    ControlAnchor anchor = (ControlAnchor) checkBox.getAnchor();
    checkBox.shapeObject.objectType = 11;

    // A missing element stands for false, as CheckBoxVmlWriter writes each only when it is true.
    anchor.moveWithCells = isTrue(XmlHelper.getChild(clientData, "x:MoveWithCells"));
    anchor.sizeWithCells = isTrue(XmlHelper.getChild(clientData, "x:SizeWithCells"));

    Element anchorNode = XmlHelper.getChild(clientData, "x:Anchor");
    if (anchorNode != null)
      applyInsets(checkBox, anchorNode);

    Element checked = XmlHelper.getChild(clientData, "x:Checked");
    if (checked != null)
      settings.setBoolValue((byte) XmlHelper.getNumber(checked));

    Element link = XmlHelper.getChild(clientData, "x:FmlaLink");
    if (link != null)
      checkBox.setFmlaLink(XmlHelper.getText(link));

    settings.setEnabled(XmlHelper.getChild(clientData, "x:NoThreeD") == null);
    return true;
  }

  private static boolean isTrue(Element node) {
    if (node == null)
      return false;
    String text = XmlHelper.getText(node);
    return text == null || text.length() == 0 || text.equalsIgnoreCase("true");
  }
}
