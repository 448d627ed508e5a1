/*
 * Writes a check box shape as a VML v:shape element. write builds the shape's style from the text
 * flow, then adds a text box holding the first run's font and the text, then an x:ClientData block
 * with the anchor, alignment, checked state and linked cell. The shape's type attribute points at
 * the _x0000_t201 shapetype that writeHeader writes, so that header belongs in the same VML
 * output. All output is appended to the caller's StringWriter, and text, the font name and the
 * linked formula pass through escapeXml first.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.TextStyleData;

import java.io.StringWriter;

/**
 * Writes check box shapes as VML.
 */
public class CheckBoxVmlWriter extends CellInfoFormatter {
	protected CheckBoxVmlWriter(){}
	
    
    /**
     * Builds the v:shape style from the text's flow value. Example: flow 2 gives
     * "mso-direction-alt:auto;layout-flow:vertical;mso-layout-flow-alt:bottom-to-top". A shape
     * with no text, or with any flow other than 1, 2 or 3, keeps only "mso-direction-alt:auto".
     */
    private String textDirectionStyle(Shape shape){
    	String erg="mso-direction-alt:auto";
    	ShapeText text = shape.text;
    	if(text != null){
    		FormatRuns runs = text.getFormat();
    		switch(runs.getFlow()){
    		case 1:
    			erg+=";layout-flow:vertical";
    			erg+=";mso-layout-flow-alt:top-to-bottom";
    			break;
    		case 2:
    			erg+=";layout-flow:vertical";
    			erg+=";mso-layout-flow-alt:bottom-to-top";
    			break;
    		case 3:
    			erg+=";layout-flow:vertical";
    			break;
    			
    		}
    	}
    	return erg;
    }

    /**
     * Writes out shape.
     */
    @Override
    public void write(StringWriter sw, Shape shape, SheetDrawingWriter drawingWriter) {
        String directionStyle = textDirectionStyle(shape);

        // The id is "_x0000_s" followed by the shape id, and the type names the shapetype id that
        // writeHeader emits.
        sw.write("<v:shape id=\"_x0000_s" + shape.getShapeId() + "\" type=\"#_x0000_t201\" style=\"" + directionStyle + "\" filled=\"f\" stroked=\"f\" o:insetmode=\"auto\">");

        // The text box and then the client data both go inside the v:shape element, which is
        // closed only after them.
        writeTextBox(sw, shape);
        writeClientData(sw, shape);
        sw.write("</v:shape>");
    }

    private void writeTextBox(StringWriter sw, Shape shape) {
        sw.write("<v:textbox style=\"mso-direction-alt:auto\">");
        sw.write("<div style=\"text-align:left\">");
        {
        	// the font element is written only when there is text
        	ShapeText text = shape.text;
        	String str = text != null ? text.getText() : null;
        	// The font element is skipped for null or empty text. The first run's font is applied
        	// to the whole string; a font with no name writes no face.
        	if(str!=null && str.length()>0){
	        	FontFormat font = text.getFormat().getRun(0);
	        	// The font name is escaped because it is placed inside a double-quoted attribute.
	        	String face = font.fontName != null ? " face=\"" + escapeXml(font.fontName) + "\"" : "";
	        	// The size attribute takes the run's height field exactly as it is stored.
	        	sw.write("<font" + face + " size=\"" + font.height + "\" color=\"auto\">" + escapeXml(str) + "</font>");
        	}
        }
        sw.write("</div>");
        sw.write("</v:textbox>");
    }

    /**
     * Writes  ClientData element.
     */
    private void writeClientData(StringWriter sw, Shape shape) {
    	// The shape must be a CheckBoxObject whose client anchor is a ControlAnchor; otherwise
    	// these casts throw ClassCastException.
    	CheckBoxObject cb = (CheckBoxObject)shape;
    	ChartSeries settings = cb.getSettings();
    	ControlAnchor anchor =(ControlAnchor)cb.getClientAnchor();
    	boolean isEnabled = settings.isEnabled();
    	byte intv = settings.getBoolValue();
    	ShapeText text = shape.text;
    	
        sw.write("<x:ClientData ObjectType=\"Checkbox\">");
        
        // Each of these flags is written only when it is true; false values produce no element.
        if(anchor.moveWithCells) sw.write("<x:MoveWithCells>true</x:MoveWithCells>");
        if(anchor.sizeWithCells) sw.write("<x:SizeWithCells>true</x:SizeWithCells>");
        
        sw.write("<x:Anchor>" + formatBounds(shape) + "</x:Anchor>");
        
        // Code 1 acts as the default: it is used when there is no text, and the checks below write
        // no alignment element for it.
        int hAlignCode = text != null ? TextStyleData.toHAlignCode(text.getFormat().getHAlign()) : 1;
        int vAlignCode = text != null ? TextStyleData.toVAlignCode(text.getFormat().getVAlign()) : 1;
        
        //Write horizontal text alignment if available
        if(hAlignCode!=1)
        	sw.write("<x:TextHAlign>" + horizontalAlignName(hAlignCode) + "</x:TextHAlign>");
       if(vAlignCode!=1)
        	 //Write vertical text alignment if available
	        sw.write("<x:TextVAlign>" + verticalAlignName(vAlignCode) + "</x:TextVAlign>");
        sw.write("<x:AutoFill>False</x:AutoFill>");
        sw.write("<x:AutoLine>False</x:AutoLine>");
        
        // The checked state is written as the numeric value of the settings' byte.
        sw.write("<x:Checked>" + intv + "</x:Checked>");
        //Linked cell
        String fmlaLink = cb.getFmlaLink();
        if(fmlaLink!=null) sw.write("<x:FmlaLink>" + escapeXml(fmlaLink) + "</x:FmlaLink>");
        // NoThreeD is written only for a disabled control.
        if(!isEnabled) sw.write("<x:NoThreeD />");
        sw.write("</x:ClientData>");
    }

    /**
     * Maps an alignment code to its ClientData name, and any unlisted code gives "Center".
     * writeClientData never passes code 1, so the "left" entry is not reached from there.
     */
    String horizontalAlignName(int hAlignCode) {

        switch (hAlignCode) {
            case 1:
                return "left";

            case 2:
                return "Center";

            case 3:
                return "Right";

            case 4:
                return "Justify";

            case 7:
                return "Distributed";
        }

        return "Center";
    }

    /**
     * Same mapping as horizontalAlignName, for vertical codes; any unlisted code gives "Center".
     */
    private String verticalAlignName(int vAlignCode) {

        switch (vAlignCode) {
            case 1:
                return "Top";

            case 2:
                return "Center";

            case 3:
                return "Bottom";

            case 4:
                return "Justify";

            case 7:
                return "Distributed";
        }

        return "Center";
    }

    // escapes text written into the XML output
    private static String escapeXml(String value) {
        // A null value stays null rather than becoming an empty string.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Double quotes are escaped because values end up in double-quoted attributes;
                // apostrophes pass through unchanged. Example: a"b<c becomes a&quot;b&lt;c.
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

	@Override
	public void writeHeader(StringWriter sw) {
        // Defines shapetype 201 on a 21600 by 21600 coordinate grid with a rectangular path, and
        // sets its fill, stroke and extrusion flags off.
        sw.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\"");
        sw.write(" path=\"m,l,21600r21600,l21600,xe\">");
        sw.write("<v:stroke joinstyle=\"miter\"/>");
        sw.write("<v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>");
        sw.write("<o:lock v:ext=\"edit\" shapetype=\"t\"/>");
        sw.write("</v:shapetype>");
    }
}
