/*
 * Reads shape settings from XML elements into drawing Shapes. It gets the numeric id from the spid
 * or id attribute and the move and size flags. It also reads the cell anchor and offsets from the
 * comma list in x:Anchor, along with text alignment, inline style strings and font elements.
 * applyTextProperties passes anchor text to applyInsets, which has the parent group measure the
 * anchor and then calls convertSizes. applyElementStyle passes font elements on to applyFontFace,
 * which needs host set. applyExtra, applyStyleMap and applyRuns are empty hooks.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeGroup;

import com.selnotia.drawing.Shape;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.FontFormat;
import com.selnotia.style.IntRect;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.EngineContext;
import com.selnotia.util.XlsException;

import java.util.HashMap;

import org.w3c.dom.Element;
import com.selnotia.ss.Workbook;

public class ShapeTextParser
   {
   protected SheetImpl host;

   // Reads the number after "_s" in the shape id; -1 if it is missing or not a number.
   public static int parseShapeId(Element elem)
   {
      int id = 1025;
      String arg = "";
      try
      {
         // "o:spid" takes priority, and "id" is read only when it is missing or empty. For
         // example, "_x0000_s1025" leaves "1025" after "_s", which gives 1025.
         String val = XmlHelper.readAttribute(elem, "o:spid");
         if (val != null && val.length() > 0)
         {
            int pos = val.indexOf("_s");
            if (pos == -1) return -1;
            arg = val.substring(pos + 2);
         }
         else
         {
            val = XmlHelper.readAttribute(elem, "id");
            if (val != null && val.length() > 0)
            {
               int pos = val.indexOf("_s");
               if (pos == -1) return -1;
               arg = val.substring(pos + 2);
            }
         }
         if (arg == null)
            return -1;
         // If neither attribute is present, arg stays empty and parseInt throws, so the catch
         // returns -1. Trailing non-digits fail the same way.
         int guid = Integer.parseInt(arg);
         return guid;
      }
      catch (Exception e)
      {
         return -1;
      }
   }

   public static String getShapeText(int id, SheetImpl sheet)
      throws XlsException
   {
      if (id == -1)
         return null;
      ShapeGroup drawings = sheet.getDrawingContainer();
      Shape shape = drawings.getShapeById(id);
      // Null comes back for an unknown id, a hasText flag that is null or false, or empty text.
      if (shape == null || shape.hasText == null || !shape.hasText.booleanValue())
         return null;
      // The text is read only after bindShape has run on the shape.
      drawings.bindShape(shape);
      if (shape.getText() == null || shape.getText().length() <= 0)
         return null;
      return shape.getText();
   }

   protected boolean applyTextProperties(Element elem, Shape shape)
   {
      // Creates the shape text on demand so the autosize and alignment settings below have an
      // object to write to.
      ShapeText text = shape.shapeText;
      if (text == null) {
         shape.createShapeText();
         text = shape.shapeText;
      }
      // The anchor must be a ControlAnchor or the cast throws. Both flags default to true, so an
      // absent element keeps true. A present element gives true when it is empty or "true" in any
      // case, and false otherwise; for example, "0" gives false.
      ControlAnchor anchor = (ControlAnchor)shape.getAnchor();
      anchor.moveWithCells = true; anchor.sizeWithCells = true;

      Element mwc = XmlHelper.getChild(elem, "x:MoveWithCells");
      if (mwc != null)
      {
         String val = XmlHelper.getText(mwc);
         anchor.moveWithCells = ((val == null) || (val.length() == 0) || (val.equalsIgnoreCase("true")));
      }
      Element swc = XmlHelper.getChild(elem, "x:SizeWithCells");
      if (swc != null)
      {
         String val = XmlHelper.getText(swc);
         anchor.sizeWithCells = ((val == null) || (val.length() == 0) || (val.equalsIgnoreCase("true")));

      }
      Element anchoe = XmlHelper.getChild(elem, "x:Anchor");
      Element autosize = XmlHelper.getChild(elem, "x:LockText");
      // LockText uses the same empty-or-true rule and sets autoSized.
      if (autosize != null) {
         String val = XmlHelper.getText(autosize);
         text.autoSized = ((val == null) || (val.length() == 0) || (val.equalsIgnoreCase("true")));
      }

      // The anchor text becomes cell positions and offsets only when the element exists.
      if (anchoe != null)
      {
         applyInsets(shape, anchoe);
      }
      Element textElem = XmlHelper.getChild(elem, "x:TextHAlign");
      int halign;
      if (textElem != null)
      {
         String val = XmlHelper.getText(textElem);
         // Unknown or null alignment text maps to 0, and that 0 is still passed on.
         halign = parseHAlign(val);
         text.getFormat().setHorizontalAlignment(TextStyleData.toHorizontalAlignment(halign));
      }

      textElem = XmlHelper.getChild(elem, "x:TextVAlign");
      int valign;
      if (textElem != null)
      {
         String val = XmlHelper.getText(textElem);
         valign = parseVAlign(val);
         text.getFormat().setVerticalAlignment(TextStyleData.toVerticalAlignment(valign));
      }

      // The subclass hook runs last, after all the settings above. The method always returns true.
      applyExtra(elem, shape);
      return true;
   }

   /**
    * Matching ignores case. "Justified" and "Justify" both give 4, "Distributed" gives 7, and null
    * or unknown text gives 0.
    */
   private int parseHAlign(String s)
   {
      if (s == null) return 0;
      if (s.equalsIgnoreCase("left")) return 1;
      if (s.equalsIgnoreCase("Center")) return 2;
      if (s.equalsIgnoreCase("Right")) return 3;
      if (s.equalsIgnoreCase("Justified")) return 4;
      if (s.equalsIgnoreCase("Justify")) return 4;
      if (s.equalsIgnoreCase("Distributed")) return 7;
      return 0;
   }

   /**
    * Uses the same codes as parseHAlign, but "Justified" is not accepted here and gives 0.
    */
   private int parseVAlign(String s)
   {
      if (s == null) return 0;
      if (s.equalsIgnoreCase("Top")) return 1;
      if (s.equalsIgnoreCase("Center")) return 2;
      if (s.equalsIgnoreCase("Bottom")) return 3;
      if (s.equalsIgnoreCase("Justify")) return 4;
      if (s.equalsIgnoreCase("Distributed")) return 7;
      return 0;
   }

   protected void applyExtra(Element elem, Shape shape) {  }

   protected void applyStyle(Element elem, Shape shape)
   {
      // The raw style attribute is split into name-value pairs and handed to applyStyleMap, which
      // does nothing in this class.
      String style = XmlHelper.getAttribute(elem, "style");
      HashMap styles = parseStyle(style);

      applyStyleMap(shape, styles);
   }

   protected void applyStyleMap(Shape shape, HashMap styles) { }

   protected void applyRuns(Element elem, Shape shape) {  }

   public void convertSizes(ControlAnchor anchor, DoubleRect dpi, IntRect bounds)
   {
      // A zero size gives offset 0 instead of dividing by zero. Column offsets scale by 1024 over
      // a truncated size, and row offsets by 256. For example, leftWidth 1440 gives divisor
      // (int)(1440 / 1440 * 96) = 96, so bounds.left 48 gives 48 * 1024 / 96 = 512. Each result is
      // truncated to short.
      if (dpi.leftWidth == 0L)
         anchor.firstColumnOffset = 0;
      else
         anchor.firstColumnOffset = ((short)(int)(bounds.left * 1024.0D / (int)(dpi.leftWidth / 1440.0D * 96.0D)));
      if (dpi.rightWidth == 0L)
         anchor.lastColumnOffset = 0;
      else
         anchor.lastColumnOffset = ((short)(int)(bounds.right * 1024.0D / (int)(dpi.rightWidth / 1440.0D * 96.0D)));
      if (dpi.topHeight == 0L)
         anchor.firstRowOffset = 0;
      else
         anchor.firstRowOffset = ((short)(int)(bounds.top * 256.0D / (dpi.topHeight / 1440.0D * 96.0D)));
      if (dpi.bottomHeight == 0L)
         anchor.lastRowOffset = 0;
      else
         anchor.lastRowOffset = ((short)(int)((long)(bounds.bottom * 256.0D) / (dpi.bottomHeight / 1440.0D * 96.0D)));

      // placement holds all four bounds, each multiplied by 9525 and truncated to int.
      anchor.placement = new IntRect((int)(bounds.left * 9525.0D), (int)(bounds.top * 9525.0D), (int)(bounds.right * 9525.0D), (int)(bounds.bottom * 9525.0D));
   }

   protected void applyInsets(Shape shape, Element anchoe)
   {
      try
      {
         String s = XmlHelper.getText(anchoe);
         // The text must hold at least eight comma-separated integers. Fewer entries or
         // non-numbers throw into the catch, and by then the anchor may already hold some new cell
         // values.
         String[] sa = s.trim().split(",");
         ControlAnchor anchor = (ControlAnchor)shape.getAnchor();

         int right = Integer.parseInt(sa[2].trim());
         int left = Integer.parseInt(sa[0].trim());
         int bottom = Integer.parseInt(sa[6].trim());
         int top = Integer.parseInt(sa[4].trim());

         // Entries 0, 2, 4 and 6 go to the cell setters in the pairing shown. Entries 1, 3, 5 and
         // 7 are truncated to short and become the offset rectangle as x1, y1, x2, y2.
         anchor.setFirstRow(right);
         anchor.setFirstColumn(left);
         anchor.setLastRow(bottom);
         anchor.setLastColumn(top);

         IntRect rc = new IntRect();

         short y1 = (short)Integer.parseInt(sa[3].trim());
         short x1 = (short)Integer.parseInt(sa[1].trim());

         short y2 = (short)Integer.parseInt(sa[7].trim());
         short x2 = (short)Integer.parseInt(sa[5].trim());

         rc.setBounds(x1, y1, x2, y2);
         DoubleRect ppi = new DoubleRect();

         // shape.parent must be set. measureAnchor fills ppi with the sizes that
         // convertSizes divides by.
         ShapeGroup drawings = shape.parent;
         // A null parent throws here and is caught below.
         drawings.measureAnchor(anchor, ppi);

         // Turns rc into the anchor's offsets and placement, using the sizes measured just before.
         convertSizes(anchor, ppi, rc);

         shape.setAnchor(anchor);
      }
      catch (Exception e)
      {
         // Errors are printed and swallowed, so callers cannot tell whether the anchor was
         // updated.
         e.printStackTrace();
      }
   }

   protected HashMap parseStyle(String s)
   {
      // For example, "a:b; c : d:e" gives {a=b, c=d:e}. Segments are split on ';' and each is cut
      // at its first ':', with both sides trimmed. Segments with no colon are skipped, and a
      // repeated name keeps its last value. Null input gives an empty map.
      HashMap styles = new HashMap();

      if (s != null)
      {
         String[] pairs = s.split(";");
         for (String pa : pairs)
         {
            int ind = pa.indexOf(':');
            if (ind >= 0)
            {
               String name = pa.substring(0, ind).trim();
               String value = pa.substring(ind + 1).trim();
               styles.put(name, value);
            }
         }
      }
      return styles;
   }

   protected void applyElementStyle(Element elem, Shape shape)
   {
      // Style pairs are read only when the attribute exists. Only the first div child is searched
      // for a font element.
      if (XmlHelper.hasAttribute(elem, "style"))
      {
         String s = XmlHelper.getAttribute(elem, "style");
         HashMap styles = parseStyle(s);
         applyFlowDirection(shape, styles);
      }
      Element div = XmlHelper.getChild(elem, "div");
      if (div != null)
      {
         applyFontElement(div, shape);
      }
   }

   private void applyFlowDirection(Shape shape, HashMap styles)
   {
      String style_alt = (String)styles.get("mso-layout-flow-alt");
      String flow = (String)styles.get("layout-flow");
      if ((style_alt == null) && (flow != null) && 
         (flow.equals("vertical")));
   }

   private void applyFontElement(Element div, Shape shape)
   {
      Element font = XmlHelper.getChild(div, "font");
      if (font != null)
      {
         applyFontFace(font, shape);
      }
   }

   protected void applyFontFace(Element font, Shape shape)
   {
      ShapeText text = shape.shapeText;
      if (text == null) {
         shape.createShapeText();
         text = shape.shapeText;
      }
      // Builds a new font from font 0 of the text format and applies the face and size to it. It
      // is then registered through the host workbook, so host must be set.
      FontFormat format = text.getFormat().getFont(0);
      FontFormat newFormat = new FontFormat((EngineContext)null);
      newFormat.copyFrom(format);

      if (XmlHelper.hasAttribute(font, "face"))
      {
         String face = XmlHelper.getAttribute(font, "face");
         newFormat.setFontName(face);
      }
      if (XmlHelper.hasAttribute(font, "size"))
      {
         String fsize = XmlHelper.getAttribute(font, "size");
         // The size is parsed as a double and truncated, so "11.5" gives 11. A non-numeric size
         // throws NumberFormatException out of this method.
         newFormat.setHeightPoints((short)(int)Double.parseDouble(fsize));
      }
      newFormat = this.host.getBook().copyFont(newFormat);
      text.getFormat().setFont(newFormat);
      // The font element's text replaces the shape text before the vertical alignment is set to 1.
      String content = XmlHelper.getText(font);
      shape.setText(content);
      shape.shapeText.getFormat().setVerticalAlignment(1);
   }
}
