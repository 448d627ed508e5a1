package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ThreadedCommentThread;

import java.io.StringWriter;

/**
 * Writes a cell comment as a VML note shape: the note shapetype (202), which CommentShapeParser
 * recognises again, and the shape with its anchor and its cell in the client data. The text of
 * the comment goes to the comments part, not to the VML.
 */
public class CommentVmlWriter extends CellInfoFormatter {

	@Override
	public void write(StringWriter sw, Shape shape, SheetDrawingWriter drawingWriter) {
		ThreadedCommentThread comment = (ThreadedCommentThread) shape;
		ControlAnchor anchor = (ControlAnchor) shape.getAnchor();

		sw.write("<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\">");
		sw.write("<v:stroke joinstyle=\"miter\"/>");
		sw.write("<v:path gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
		sw.write("</v:shapetype>");

		sw.write("<v:shape id=\"_x0000_s" + shape.getShapeId() + "\" type=\"#_x0000_t202\" style=\"position:absolute;visibility:"
				+ (comment.visible ? "visible" : "hidden") + "\" fillcolor=\"#ffffe1\" o:insetmode=\"auto\">");
		sw.write("<v:fill color2=\"#ffffe1\"/>");
		sw.write("<v:shadow on=\"t\" color=\"black\" obscured=\"t\"/>");
		sw.write("<v:path o:connecttype=\"none\"/>");
		sw.write("<v:textbox style=\"mso-direction-alt:auto\"><div style=\"text-align:left\"></div></v:textbox>");

		sw.write("<x:ClientData ObjectType=\"Note\">");
		if (anchor.moveWithCells)
			sw.write("<x:MoveWithCells/>");
		if (anchor.sizeWithCells)
			sw.write("<x:SizeWithCells/>");
		sw.write("<x:Anchor>" + formatBounds(shape) + "</x:Anchor>");
		sw.write("<x:AutoFill>False</x:AutoFill>");
		sw.write("<x:Row>" + comment.getRow() + "</x:Row>");
		sw.write("<x:Column>" + comment.getColumn() + "</x:Column>");
		if (comment.visible)
			sw.write("<x:Visible/>");
		sw.write("</x:ClientData>");
		sw.write("</v:shape>");
	}
}
