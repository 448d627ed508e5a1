/*
 * Writes the DrawingML text of labels, chart cells and shapes as a:bodyPr, an empty a:lstStyle and
 * a single a:p paragraph, all through the caller's XmlWriter. Each public entry point copies the
 * label's body properties into a fresh WrapLayout, writes the body properties and then a
 * paragraph. The paragraph splits its text by format runs and writes each piece as an a:fld field
 * or an a:r run. Run properties appear only where a run's font differs from the workbook default
 * font. The workbook supplies that default font, the colour palette and the pooled character
 * buffers used for field parsing.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

import java.util.HashMap;

import com.selnotia.chart.AbstractLabelCopy;
import com.selnotia.chart.ChartFrame;
import com.selnotia.chart.ChartEmptyLabel;
import com.selnotia.chart.TextFormat;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.RgbColor;
import com.selnotia.style.TextStyleData;
import com.selnotia.style.TransformedColor;
import com.selnotia.style.WrapLayout;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.StringUtil;
import com.selnotia.util.Uuid;
import com.selnotia.util.XmlWriter;

public class DrawingTextWriter{
/**
 * Supplies the default font that run fonts are compared against, the palette for indexed colours
 * and the string buffer pool.
 */
Workbook context;
Object source;
public DrawingTextWriter(Workbook context,Object src){
    this.context=context;
    source=src;
}

/**
 * Only this entry point wraps its output in xdr:txBody; the label and paragraph arguments are
 * null, so no a:defRPr is written.
 */
public void writeTextBody(WrapLayout sl,XmlWriter xw){
    xw.startElement("xdr:txBody");    
    writeBodyProperties(sl.getBodyProperties(),xw);
    writeListStyle(sl,xw);
    writeParagraph(null,sl,xw);
    
    xw.endElement();
}
/**
 * Writes the body properties, list style and paragraph of a label's text.
 * @param label
 * @param xw
 */
public void writeCellTextBody(TextFormat label,XmlWriter xw){
    // Writes only the children of a text body, so the caller must open and close the enclosing
    // element; the fresh layout receives a copy of the label's body properties, which is where
    // alignment and runs are read from.
    WrapLayout sl=new WrapLayout();
    sl.getBodyProperties().copy(label.getBodyProperties(),null);
    writeBodyProperties(label.getBodyProperties(),xw);
    writeListStyle(sl,xw);
    writeParagraph(label,sl,xw);
}

/**
 * The fill always wraps exactly one colour element: a TransformedColor writes its own child,
 * otherwise an a:srgbClr is written.
 */
private void writeSolidFill(RgbColor color,XmlWriter xw){
    xw.startElement("a:solidFill");
    if(color instanceof TransformedColor){
        ((TransformedColor)color).writeTo(xw);
    }else{
        xw.startElement("a:srgbClr");
        // Indexed colours are resolved through the workbook palette rather than taken from the
        // colour's own RGB value.
        if(color.isIndexed()){
            xw.writeRawAttribute("val",colorHex(color.getIndex()));
        }else{
            // Only the low 24 bits are kept, so an RGB of 0x12336699 is written as 336699.
            TextBuffer buf=new TextBuffer();
            buf.appendHexFixed(color.getRgb()&0xffffff,6);
            xw.writeRawAttribute("val",buf.toString());
        }
        xw.endElement();
    }
    xw.endElement();
}

/**
 * Masks the palette entry to its low 24 bits and writes it as six hex digits, the same way
 * writeSolidFill handles direct colours.
 */
private String colorHex(int idx){
    int rgb=context.getPalette().getColor(idx);
    TextBuffer buf=new TextBuffer();
    buf.appendHexFixed(rgb&0xffffff,6);
    return buf.toString();
}

/**
 * DrawingML angles are in 60000ths of a degree, so a rotation factor of 45 becomes 2700000 before
 * the sign flip.
 */
protected static double ROT_UNIT=60000.0;

/**
 * The rotation, direction and anchor values are put into the style's attribute map, which is then
 * written in the fixed order of the keys array; keys not in that array are never output.
 */
private void writeBodyProperties(TextStyleData sl,XmlWriter xw){
    HashMap h=sl.getAttributes();
    xw.startElement("a:bodyPr");
    
    if(!sl.isRotationDefault()){
        int d=sl.getTextDirection();
        // Only direction 4 carries a rotation, and it is negated, so a factor of 30 gives rot
        // -1800000; every other direction gets 0.
        int r=(d==4)?-(int)(sl.getRotationFactor()*ROT_UNIT):0;
        String vert=textDirection(d);
        // Direction 2 overrides the mapping: it is written as horizontal text turned by -90
        // degrees, that is rot -5400000 with vert horz.
        if(d==2){
            r=-90*60000;
            vert="horz";
        }
        h.put("rot",String.valueOf(r));
        h.put("vert",vert);
    }
    String anchor=verticalAnchor(sl.getVerticalAlign());
    // The anchor is written only when the style marks it as non-default, even though the name is
    // always computed.
    if(!sl.isAnchorDefault())
        h.put("anchor",anchor);
    // Attribute order follows this array, not the order of the map.
    String[] keys=new String[]{"rot","spcFirstLastPara","vertOverflow","horzOverflow","vert","wrap","lIns","tIns","rIns","bIns","anchor","anchorCtr"};
    for(String key:keys){
        if(h.containsKey(key)){
            xw.writeRawAttribute(key,(String)h.get(key));
        }
    }
    
    xw.endElement();
}

/**
 * Directions 0 and 4 both map to horz; any value outside 0 to 4 yields null.
 */
private String textDirection(int d){
    switch(d){
        case 0:
        case 4:
            return "horz";
            
        case 1:
            return "wordArtVert";
        
        case 2:
            return "vert270";
            
        case 3:
            return "eaVert";
    }
    
    return null;
}

/**
 * Values 1 to 4 map to named anchors, and anything else, including 0, falls back to top.
 */
private String verticalAnchor(int v){
    switch(v){        
        case 1:
            return "ctr";
            
        case 2:
            return "b";
            
        case 3:
            return "just";
            
        case 4:
            return "dist";            
    }
    
    return "t";
}

/**
 * The list style is always written empty, whatever the layout holds.
 */
private void writeListStyle(WrapLayout sl,XmlWriter xw){
    xw.startElement("a:lstStyle");
    xw.endElement();
    
}

/**
 * Writes one a:p containing a:pPr, then runs or fields only when the text is non-empty.
 */
private void writeParagraph(TextFormat label,WrapLayout sl,XmlWriter xw){
    String text=sl.getText();
    // Text that StringUtil treats as empty is normalised to "", so the paragraph then holds only
    // its properties.
    if(StringUtil.isEmptyText(text,false))
        text="";
    FontFormat base=context.getDefaultFont();
    xw.startElement("a:p");
        writeParagraphProperties(label,sl,xw);
        
            TextStyleData st=sl.getBodyProperties();
    if(StringUtil.hasText(text,false)){
        FormatRuns runs=st.getRuns();
        // Without format runs the whole text is written as one run with a null format, so that run
        // gets no a:rPr.
        if(runs!=null&&runs.count()>0){
            int rc=runs.count();
            for(int i=0;i<rc;i++){
                int l=runs.runStart(i);
                String s;
                // Run i covers the text from its own start up to the next run's start, and the
                // last run reaches the end; for "Hello world" with starts 0 and 6 this gives
                // "Hello " and "world".
                if(i==rc-1)
                    s=text.substring(l);
                else
                    s=text.substring(l,runs.runStart(i+1));
                FontFormat font=runs.runFormat(i);
                CharBuffer buf=context.getContext().obtainString(s);
                // A segment that begins with a field marker becomes an a:fld instead of an a:r;
                // the null frame means no frame attributes are added to the field.
                String fieldMarker=parseFieldMarker(buf);
                String v=buf.getString();
                if(fieldMarker!=null)
                    writeField(null,sl,base,font,fieldMarker,v,xw);
                else
                    writeRun(sl,base,font,s,xw);
            }
        }else{
            writeRun(sl,base,null,text,xw);
            }
        
        
        }
        
    xw.endElement();    
}

/**
 * Writes a:pPr with algn only for a non-default alignment, rtl="1" only for reading order 2, and
 * the label's default run properties inside it.
 */
private void writeParagraphProperties(TextFormat label,WrapLayout sl,XmlWriter xw){
    TextStyleData data=sl.getBodyProperties();
    
    xw.startElement("a:pPr");
    if(!data.isAlignmentDefault())
        xw.writeRawAttribute("algn",alignmentName(data.getAlignment()));
    if(data.getReadingOrder()==2)
        xw.writeRawAttribute("rtl","1");

    writeDefaultRunProperties(label,sl,xw);
    
    xw.endElement();        
}

/**
 * Alignments 0 and 1 both become left; values such as 4 or 6 yield null.
 */
private String alignmentName(int algn){
    switch(algn){
        case 0:
        case 1:
            return "l";
            
        case 2:
            return "ctr";
            
        case 3:
            return "r";
            
        case 5:
            return "just";
            
        case 7:
            return "dist";
    }
    return null;
}

/**
 * Every run writes a:t; a:rPr is added only when a format is given and compare against the default
 * font returns 1.
 */
private void writeRun(WrapLayout sl,FontFormat base,FontFormat format,String text,XmlWriter xw){
    xw.startElement("a:r");
        if(format!=null){
            if(format.compare(base)==1){
                HashMap formatProps=format.wrap((AbstractLabelCopy)null).getProperties();
                // an empty "sz" attribute suppresses the size output
                boolean isEmptyFontSize=formatProps.containsKey("sz")&&((String)formatProps.get("sz")).isEmpty();
                xw.startElement("a:rPr");
                // Bold and italic are always written, while strike and underline are written only
                // when they differ from the default font.
                xw.writeRawAttribute("b",format.isBold()?"1":"0");
                xw.writeRawAttribute("i",format.isItalic()?"1":"0");
                boolean formatStrikeOut=format.isStrikeout();
                if(formatStrikeOut!=base.isStrikeout())
                    xw.writeRawAttribute("strike",formatStrikeOut?"sngStrike":"noStrike");
                // The height is divided by 20 and multiplied by 100 for sz, so 220 becomes 1100;
                // sz is skipped when the format's properties hold an empty "sz" value.
                int ptSize=format.getHeight();
                if(!isEmptyFontSize)
                    xw.writeRawIntAttribute("sz",(short)(int)(ptSize/20d*100));
                boolean underline=format.isUnderline();
                if(underline!=base.isUnderline())
                    xw.writeRawAttribute("u",underline?"sng":"none");
                // These extra attributes are copied verbatim from the wrapped format's properties,
                // and only when present.
                for(String key:new String[]{"kern","cap","spc","normalizeH","baseline"})
                        if(formatProps.containsKey(key))
                            xw.writeRawAttribute(key,(String)formatProps.get(key));
                // A colour fill is written only when the run colour differs from the default font
                // colour.
                if(!format.getColor().equalsColor(base.getColor())){
                    writeSolidFill(format.getColor(),xw);
                    }
                
                // The latin, east Asian and complex script fonts all use the same typeface name.
                writeRunFont("a:latin",format,xw);
                writeRunFont("a:ea",format,xw);
                writeRunFont("a:cs",format,xw);

                xw.endElement();                        
            }
        }
    xw.startElement("a:t");
        xw.writeTextContent(RichTextWriter.escapeXml(text));
    xw.endElement();
    
xw.endElement();

}
private void writeRunFont(String tag,FontFormat format,XmlWriter xw){
    xw.startElement(tag);
    xw.writeRawAttribute("typeface",format.getFontName());
    // A charset attribute is added only for the values 0, 1 and 2; other charsets are left out.
    int charset=format.charset;
        if(charset==0||charset==1||charset==2)
            xw.writeRawIntAttribute("charset",charset);
    xw.endElement();
}
/**
 * Writes the same output as writeRunFont, and is used for the fallback fonts in a:defRPr.
 */
private void writeStyleFont(String tag,FontFormat from,XmlWriter xw){
    xw.startElement(tag);
    xw.writeRawAttribute("typeface",from.getFontName());
    int charset=from.charset;
        if(charset==0||charset==1||charset==2)
            xw.writeRawIntAttribute("charset",charset);
    xw.endElement();
}
/**
 * Writes a:defRPr from the label's default font; with a null label or no default font, nothing is
 * written.
 */
private void writeDefaultRunProperties(TextFormat label,WrapLayout sl,XmlWriter xw){
    if(label==null)
        return;
FontFormat font=label.getDefaultFont();
label.prepare();
    if(font!=null){
xw.startElement("a:defRPr");
    // Unlike writeRun, every flag and the size are written here without comparing against the
    // workbook default font.
    xw.writeRawAttribute("b",font.isBold()?"1":"0");
    xw.writeRawAttribute("i",font.isItalic()?"1":"0");
    xw.writeRawAttribute("strike",font.isStrikeout()?"sngStrike":"noStrike");
    
    xw.writeRawIntAttribute("sz",(short)(int)(font.getHeight()/20d*100));
    xw.writeRawAttribute("u",font.isUnderline()?"sng":"none");
    HashMap attrs=font.getProperties();
    for(String key:new String[]{"kern","cap","spc","normalizeH","baseline"})
            if(attrs.containsKey(key))
                xw.writeRawAttribute(key,(String)attrs.get(key));
        // The fill comes from the label's own fill colour, not from the font colour.
        if(!label.isFillDefault())
            writeSolidFill(label.getFillColor(),xw);
        HashMap fontAttrs=font.getProperties();
        // These entries are stored as raw XML fragments and are written as content in this fixed
        // order.
        for(String key:new String[]{"a:effectLst","a:latin","a:ea","a:cs"})
            if(fontAttrs.containsKey(key))
                xw.writeContent((String)fontAttrs.get(key),true);
        // Generated font elements are used only when the font's property map is completely empty,
        // so a map holding other keys but no a:latin produces no font elements.
        if(fontAttrs.isEmpty()){
            writeStyleFont("a:latin",font,xw);
            writeStyleFont("a:ea",font,xw);
            writeStyleFont("a:cs",font,xw);
        }
xw.endElement();
    }
}
/**
 * Sets the layout text only for a non-null, non-empty label text, and writes an empty a:bodyPr
 * even though the body properties are copied for alignment and runs.
 */
public void writeCell(ChartFrame c,TextFormat cl,XmlWriter xw){
    WrapLayout sl=new WrapLayout();
    String text=cl.getText();    
    if(text!=null&&text.length()>0)
        sl.getStyleHolder().setText(text);
    sl.getBodyProperties().copy(cl.getBodyProperties(),null);
    xw.startElement("a:bodyPr");
    xw.endElement();
    writeListStyle(sl,xw);
    writeCellParagraph(c,cl,sl,xw);
}
/**
 * Works like writeParagraph, but its a:pPr takes a:defRPr from the chart frame's flags and
 * attributes, and fields receive the frame so its attributes reach their a:rPr.
 */
private void writeCellParagraph(ChartFrame c,TextFormat cl,WrapLayout sl,XmlWriter xw){
    String text=sl.getText();
    if(StringUtil.isEmptyText(text,false))
        text="";
boolean containsDynamicField=(text.contains("CELLRANGE")||
                                    text.contains("VALUE")||
                                    text.contains("SERIESNAME")||
                                    text.contains("CATEGORYNAME")||
                                    text.contains("XVALUE")||
                                    text.contains("YVALUE"));
// The workbook default font is the baseline that decides whether each run or field gets an a:rPr.
FontFormat base=context.getDefaultFont();
    xw.startElement("a:p");
    TextStyleData st=sl.getBodyProperties();
    xw.startElement("a:pPr");
    if(!st.isAlignmentDefault())
        xw.writeRawAttribute("algn",alignmentName(st.getAlignment()));
    if(st.getReadingOrder()==2)
        xw.writeRawAttribute("rtl","1");
    writeShapeRunProperties(c,cl,sl,xw);
    xw.endElement();    
TextStyleData data=sl.getBodyProperties();
if(StringUtil.hasText(text,false)){
    FormatRuns runs=data.getRuns();
    // The run splitting matches writeParagraph: each run ends where the next one starts.
    if(runs!=null&&runs.count()>0){
            int rc=runs.count();
            for(int i=0;i<rc;i++){
                int l=runs.runStart(i);
                String s;
                if(i==rc-1)
                    s=text.substring(l);
                else
                    s=text.substring(l,runs.runStart(i+1));
                CharBuffer buf=context.getContext().obtainString(s);
                String fieldMarker=parseFieldMarker(buf);
                String v=buf.getString();
                FontFormat font=runs.runFormat(i);
                if(fieldMarker!=null)
                    writeField(c,sl,base,font,fieldMarker,v,xw);
                else
                    writeRun(sl,base,font,s,xw);
        }
    }else{
        writeRun(sl,base,null,text,xw);
        }
    }
xw.endElement();    
}

// Reads a field marker that starts with "_(" and ends with "_)"; returns null if there is none
private String parseFieldMarker(CharBuffer buf){
    // A marker is recognised only when the buffer starts with "_(".
    if(buf.startsWith("_(")){
        int l=buf.position;
        int ble=buf.indexOf((short)'_');
        // The character after the found '_' must be ')'; otherwise the buffer is left unmoved and
        // null is returned.
        if(ble!=-1&&buf.charAt(++ble)==')'){
            // Moves the buffer position past the closing ")" before the marker name is extracted,
            // so the caller's getString reads from there.
            buf.position=ble+1;
            return buf.substring(l,ble-l-1);
        }
    }
    return null;
}
/**
 * Writes an a:fld with rPr, pPr and t in that order; the field type is the parsed marker name and
 * the displayed text is the text after the marker.
 */
private void writeField(ChartFrame c,WrapLayout sl,FontFormat base,FontFormat format,String fieldMarker,String v,XmlWriter xw){
    xw.startElement("a:fld");
    // Every call generates a fresh identifier in braces, so writing the same label twice gives
    // different ids.
    xw.writeRawAttribute("id","{"+Uuid.generate().formatShort()+"}");
    xw.writeRawAttribute("type",fieldMarker);
    // The field's a:rPr is filled only when the format differs from the default font; otherwise an
    // empty a:rPr is written.
    if(format!=null&&format.compare(base)==1){
        xw.startElement("a:rPr");
            xw.writeRawAttribute("b",format.isBold()?"1":"0");
            xw.writeRawAttribute("i",format.isItalic()?"1":"0");
            boolean strike=format.isStrikeout();
            if(strike!=base.isStrikeout())
                xw.writeRawAttribute("strike",strike?"sngStrike":"noStrike");
            xw.writeRawIntAttribute("sz",(short)(int)(format.getHeight()/20d*100));
            boolean underline=format.isUnderline();
            if(underline!=base.isUnderline())
                xw.writeRawAttribute("u",underline?"sng":"none");
            // Frame attributes are added only when a chart frame is given, which writeParagraph
            // never supplies.
            if(c!=null){
                HashMap formatProps=c.getAttributes();
                for(String key:new String[]{"kern","cap","spc","normalizeH","baseline"})
                        if(formatProps.containsKey(key))
                            xw.writeRawAttribute(key,(String)formatProps.get(key));
                    }
                // Colours are compared by palette index here, whereas writeRun compares them with
                // equalsColor.
                if(format.getColor().getIndex()!=base.getColor().getIndex())
                    writeSolidFill(format.getColor(),xw);
                writeRunFont("a:latin",format,xw);
                writeRunFont("a:ea",format,xw);
                writeRunFont("a:cs",format,xw);
               
        xw.endElement();
    }else{
        xw.startElement("a:rPr");
        xw.endElement();
    }
        // An empty a:pPr with an empty a:defRPr is always placed between the run properties and
        // the text.
        xw.startElement("a:pPr");
        xw.startElement("a:defRPr");
        xw.endElement();
        xw.endElement();
    xw.startElement("a:t");
        xw.writeTextContent(RichTextWriter.escapeXml(v));
    xw.endElement();
xw.endElement();    

}
/**
 * Writes the body properties and list style and a paragraph holding only its properties; a
 * ChartEmptyLabel discards the given label text.
 */
public void writeShapeText(ChartFrame c,TextFormat cl,XmlWriter xw,String label){
    WrapLayout sl=new WrapLayout();
    if(cl instanceof ChartEmptyLabel)
        label=null;
    if(label!=null)
        sl.getStyleHolder().setText(label);
    // The label's body properties are both copied into the layout, for the paragraph alignment,
    // and written directly as a:bodyPr.
    sl.getBodyProperties().copy(cl.getBodyProperties(),null);
    
    writeBodyProperties(cl.getBodyProperties(),xw);
    
    writeListStyle(sl,xw);
    writeShapeParagraph(c,cl,sl,xw);
    
}
/**
 * Writes one a:p with just a:pPr and its default run properties; no runs are written, whatever the
 * text holds.
 */
private void writeShapeParagraph(ChartFrame c,TextFormat cl,WrapLayout sl,XmlWriter xw){
    String text=sl.getText();
    if(StringUtil.isEmptyText(text,false))
        text="";
FontFormat base=context.getDefaultFont();
    xw.startElement("a:p");
    TextStyleData st=sl.getBodyProperties();
    xw.startElement("a:pPr");
    if(!st.isAlignmentDefault())
        xw.writeRawAttribute("algn",alignmentName(st.getAlignment()));
    if(st.getReadingOrder()==2)
        xw.writeRawAttribute("rtl","1");
    writeShapeRunProperties(c,cl,sl,xw);
    xw.endElement();
    xw.endElement();
}
/**
 * A null label writes nothing; otherwise the chart frame must be non-null, because its format
 * flags are read next.
 */
private void writeShapeRunProperties(ChartFrame c,TextFormat cl,WrapLayout sl,XmlWriter xw){
if(cl==null)
    return;
    FontFormat font=cl.getDefaultFont();
cl.prepare();
// flag bits: 1 size, 2 bold, 4 italic, 0x100 fill color
int d=c.formatFlags;
        // Each flag bit enables one attribute, so flags 0x103 write sz, b and a fill but no i.
        if(font!=null){
            xw.startElement("a:defRPr");
            int ptSize=font.getHeight();
            if((d&1)!=0)
                xw.writeRawIntAttribute("sz",(short)(int)(ptSize/20d*100));
            boolean bold=font.isBold();
            if((d&2)!=0)
                xw.writeRawAttribute("b",bold?"1":"0");
            boolean italic=font.isItalic();
            if((d&4)!=0)
                xw.writeRawAttribute("i",italic?"1":"0");
            HashMap h=c.getAttributes();
            // Underline, strike and spacing come verbatim from the frame's attribute map rather
            // than from the font.
            for(String key:new String[]{"u","strike","kern","cap","spc","normalizeH","baseline"})
                if(h.containsKey(key))
                    xw.writeRawAttribute(key,(String)h.get(key));
           // The fill needs both the 0x100 bit and a non-null frame fill colour.
           if((d&0x100)!=0&&c.fillColor!=null)
               writeSolidFill(c.fillColor,xw);
           // Effect and font entries are raw XML fragments taken from the frame's attributes and
           // are written as content in this order.
           for(String key:new String[]{"a:effectLst","a:latin","a:ea","a:cs"})
                if(h.containsKey(key))
                    xw.writeContent((String)h.get(key),true);
           
            xw.endElement();
        }
    }
}
