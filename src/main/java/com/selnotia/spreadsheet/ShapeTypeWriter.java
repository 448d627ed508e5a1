/*
 * Writes checkbox shapes into a VML drawing. The header and each shape emit a shapetype with the
 * id _x0000_t201. Each shape writes a stored shapetype override or a built-in one, then its stored
 * raw shape XML, or lets CheckBoxVmlWriter produce the shape.
 */
package com.selnotia.spreadsheet;

import java.io.StringWriter;

import com.selnotia.drawing.Shape;

/**
 * Writes the checkbox shapetype and shape xml to a VML drawing.
 */
public class ShapeTypeWriter extends CellInfoFormatter {

    /**
     * Writes a minimal shapetype once at the top of the drawing.
     */
    @Override
    public void writeHeader(StringWriter writer) {
        //write checkbox shapetype
        writer.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" />");        
    }
    
    @Override
    public void write(StringWriter writer, Shape shape, SheetDrawingWriter writeSheet) {                
        //write the shapetype for check boxes
        CheckBoxObject cbox = (CheckBoxObject)shape;
        // The override holds a shapetype serialized at read time; without it a fuller built-in
        // shapetype is written.
        String shapeXmlOverride = cbox.shapeXmlOverride;
        if (shapeXmlOverride != null) {
            writer.write(shapeXmlOverride);
        } else {
            writer.write("<v:shapetype coordsize=\"21600,21600\" id=\"_x0000_t201\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\" xmlns:v=\"urn:schemas-microsoft-com:vml\"><v:stroke joinstyle=\"miter\"/><v:path fillok=\"f\" o:connecttype=\"rect\" o:extrusionok=\"f\" shadowok=\"f\" strokeok=\"f\"/><o:lock shapetype=\"t\" v:ext=\"edit\"/></v:shapetype>");                    
        }
        // Stored shape XML is written back unchanged, and CheckBoxVmlWriter is then skipped.
        if (cbox.rawXml != null) {
            writer.write(cbox.rawXml);
            return;
        }
        new CheckBoxVmlWriter().write(writer, shape, writeSheet);
    }
    
}
