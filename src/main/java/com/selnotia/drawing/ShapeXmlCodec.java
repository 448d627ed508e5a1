package com.selnotia.drawing;

import java.io.StringWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnotia.opc.XmlHelper;
import com.selnotia.util.TextBuffer;

/**
 * XML serialization bridge for drawing shapes.
 *
 * <p>{@code ShapeXmlCodec} handles both reading from and writing to
 * DrawingML XML for individual shapes.  It delegates color
 * resolution to a {@link ShapeFactory}.</p>
 *
 * <h3>Reading (DOM &rarr; model)</h3>
 * <pre>
 *   &lt;a:xfrm&gt;             → readTransform()
 *   &lt;a:custGeom&gt;        → stored as raw XML
 *   &lt;a:prstGeom&gt;        → readPresetGeometry()
 *   &lt;a:solidFill&gt;       → factory.parseColor() → sets fill color
 *   &lt;a:noFill&gt;           → disables fill
 *   &lt;a:ln&gt;              → readLine() → line width, miter limit, fill
 * </pre>
 *
 * <h3>Writing (model &rarr; XML)</h3>
 * <pre>
 *   bwMode → a:xfrm → geometry → fill → a:ln
 * </pre>
 *
 * <p>DOM traversal goes through {@link XmlHelper} and output through
 * {@link com.selnotia.util.XmlWriter}.</p>
 *
 * @see ShapeFactory
 */
public class ShapeXmlCodec {
	/** Factory used to resolve color references in the DOM. */
	ShapeFactory factory;

	/**
	 * Creates a new codec backed by the given factory.
	 *
	 * @param factory the factory for resolving DrawingML color nodes
	 */
	public ShapeXmlCodec(ShapeFactory factory) {
		// Only the reference is stored; every solidFill read, for shape or line, goes through this
		// factory.
		this.factory = factory;
	}

	// ==================================================================
	//  Reading: DOM -> Shape model
	// ==================================================================

	/**
	 * Parses the {@code <a:spPr>} sub-elements (transform, geometry,
	 * fill, line) and applies them to the given shape.
	 *
	 * @param shape the shape to populate from the DOM
	 * @param shapeNode the {@code <a:spPr>} DOM element
	 */
	protected void readShapeProperties(Shape shape, Element shapeNode) {
		Shape.ShapeFormat format = shape.getFormat();
		// bwMode attribute on root element
		String bwModeStr = XmlHelper.getAttribute(shapeNode, "bwMode");
		// Without the attribute the format keeps its current bwMode.
		if (bwModeStr != null) {
			format.setBwMode(parseBwMode(bwModeStr));
		}
		// Objects of type 3 start with their line hidden. Only an <a:ln> child turns it back on
		// (see readLine), and a <a:noFill> inside that <a:ln> hides it again.
		if (shape.objectType == 3) {
			format.setLineVisible(false);
		}
		NodeList children = shapeNode.getChildNodes();
		for (int i = 0, size = children.getLength(); i < size; i++) {
			// Text and comment nodes are skipped. Children are applied in document order, so a
			// later fill element overrides an earlier one.
			if (children.item(i) instanceof Element) {
				Element elem = (Element) children.item(i);
				String localName = elem.getLocalName();
				if (localName.equals("xfrm")) {
					readTransform(shape, elem);
				} else if (localName.equals("custGeom")) {
					// Store raw XML verbatim for round-trip preservation
					StringWriter sw = new StringWriter();
					// custGeom is not parsed; the element is serialized with an identity transform
					// and kept as a string.
					try {
						javax.xml.transform.TransformerFactory transformerFactory =
							javax.xml.transform.TransformerFactory.newInstance();
						javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
						javax.xml.transform.dom.DOMSource source =
							new javax.xml.transform.dom.DOMSource(elem);
						javax.xml.transform.stream.StreamResult result =
							new javax.xml.transform.stream.StreamResult(sw);
						transformer.transform(source, result);
						String xml = sw.toString();
						// The transform output starts with an XML declaration. Everything up to
						// and including "?>" is cut so the fragment can later be written raw
						// inside the shape.
						int pos = xml.indexOf("?>");
						xml = xml.substring(pos + 2);
						shape.customGeometryXml = xml;
					} catch (Exception e) {
						// On failure customGeometryXml keeps its previous value, so writing falls
						// back to the preset geometry while it is still null.
						e.printStackTrace();
					}
				}
				else if (localName.equals("prstGeom")) {
					readPresetGeometry(shape, elem);
				}
				else if (localName.equals("solidFill")) {
					// resolve the solidFill element into a color
					com.selnotia.style.TransformedColor color = factory.readTransform(shape, elem);

					// Both the color object and its RGB value are kept on the shape.
					shape.setFillColor(color);
					shape.setFillRgb(color.getRgb());
				}
				else if (localName.equals("noFill")) {
					// noFill only hides the fill; a fill color read earlier stays on the shape.
					format.setFillVisible(false);
				}
				else if (localName.equals("ln")) {
					readLine(shape, elem);
				}
			}
		}
	}

	/**
	 * Parses a bwMode attribute value to its integer code.
	 * Unknown values map to 0 ({@code clr}).
	 */
	private int parseBwMode(String value) {
		// Matching is case-insensitive and the codes are the inverse of bwModeName. An unknown
		// name falls back to 0, which is written back as "clr".
		if (value.equalsIgnoreCase("clr")) return 0;
		if (value.equalsIgnoreCase("auto")) return 1;
		if (value.equalsIgnoreCase("gray")) return 2;
		if (value.equalsIgnoreCase("ltGray")) return 3;
		if (value.equalsIgnoreCase("invGray")) return 4;
		if (value.equalsIgnoreCase("blackGray")) return 5;
		if (value.equalsIgnoreCase("blackWhite")) return 6;
		if (value.equalsIgnoreCase("grayWhite")) return 7;
		if (value.equalsIgnoreCase("black")) return 8;
		if (value.equalsIgnoreCase("white")) return 9;
		if (value.equalsIgnoreCase("hidden")) return 10;
		return 0; // default
	}

	/**
	 * Parses the {@code <a:xfrm>} element to read the shape bounds
	 * (off + ext) and, for group shapes, the child bounds (chOff +
	 * chExt).
	 *
	 * @param shape the shape whose transform to set
	 * @param elem the {@code <a:xfrm>} DOM element
	 */
	public void readTransform(Shape shape, Element elem) {
		boolean isGroup = shape instanceof ShapeGroup;

		// transform
		ValidationException xfrm = shape.getFormat().getTransform();

		// A missing off or ext child leaves these at 0, so a shape without <a:off> is placed at
		// the origin.
		int offsetX = 0, offsetY = 0;
		int extentWidth = 0, extentHeight = 0;
		int childOffsetX = 0, childOffsetY = 0;
		int childExtentWidth = 0, childExtentHeight = 0;

		NodeList children = elem.getChildNodes();

		for (int i = 0, size = children.getLength(); i < size; i++) {

			if (children.item(i) instanceof Element) {

				Element xelem = (Element) children.item(i);
				String localName = xelem.getLocalName();

				if (localName.equals("off")) {

					// Attribute values are truncated to int by the cast.
					offsetX = (int) XmlHelper.getNumberAttribute(xelem, "x");
					offsetY = (int) XmlHelper.getNumberAttribute(xelem, "y");
				} else if (localName.equals("ext")) {

					extentWidth = (int) XmlHelper.getNumberAttribute(xelem, "cx");
					extentHeight = (int) XmlHelper.getNumberAttribute(xelem, "cy");
				} else {

					// chOff and chExt are read only for groups and are ignored on other shapes.
					if (isGroup) {

						if (localName.equals("chOff")) {

							childOffsetX = (int) XmlHelper.getNumberAttribute(xelem, "x");
							childOffsetY = (int) XmlHelper.getNumberAttribute(xelem, "y");
						} else if (localName.equals("chExt")) {

							childExtentWidth = (int) XmlHelper.getNumberAttribute(xelem, "cx");
							childExtentHeight = (int) XmlHelper.getNumberAttribute(xelem, "cy");
						}
					}
				}
			}
		}

		// Bounds are stored as edges, not size. An off of (100, 200) with an ext of (50, 30) gives
		// left 100, top 200, right 150 and bottom 230.
		xfrm.setBounds(offsetX, offsetY, offsetX + extentWidth, offsetY + extentHeight);

		// A group always gets child bounds, all zero when chOff and chExt are absent.
		if (isGroup) {
			((ShapeGroup) shape).setSelection(
					new com.selnotia.style.IntRect(childOffsetX, childOffsetY, childOffsetX + childExtentWidth, childOffsetY + childExtentHeight));
		}
	}

	/**
	 * Parses the {@code <a:prstGeom>} element, keeps the preset name
	 * and sets the shape's style to rectangle, ellipse or line.
	 *
	 * @param shape the shape whose geometry to set
	 * @param elem the {@code <a:prstGeom>} DOM element
	 */
	public void readPresetGeometry(Shape shape, Element elem) {
		Shape.ShapeFormat format = shape.getFormat();
		String prst = XmlHelper.getAttribute(elem, "prst");

		if (prst != null) {
			// The raw name is kept so writePresetGeometry can emit presets other than rect,
			// ellipse and line unchanged. The preset style only distinguishes those three.
			shape.presetName = prst;
			switch (parsePresetName(prst)) {
				case 0:
					format.setPresetStyle((short) 0); break;
				case 1:
					format.setPresetStyle((short) 1); break;
				case 2:
					format.setPresetStyle((short) 2); break;
				default:
					break;
			}
		}
	}

	/**
	 * Maps a preset geometry name to a style code.
	 *
	 * @param presetName the preset name from the {@code prst} attribute
	 * @return 0 for rect and unknown names, 1 for ellipse, 2 for line
	 */
	private int parsePresetName(String presetName) {
		// Names compare case-insensitively, and any other name maps to 0, the rect style.
		if (presetName.equalsIgnoreCase("rect")) return 0;
		if (presetName.equalsIgnoreCase("ellipse")) return 1;
		if (presetName.equalsIgnoreCase("line")) return 2;

		return 0;
	}

	/**
	 * Parses the {@code <a:ln>} element to read line width, fill
	 * color and miter limit.
	 *
	 * @param shape the shape whose line to populate
	 * @param elem the {@code <a:ln>} DOM element
	 */
	private void readLine(Shape shape, Element elem) {
		Shape.ShapeFormat format = shape.getFormat();

		// This is the counterpart of the hiding in readShapeProperties: an <a:ln> element makes an
		// object of type 3 show its line.
		if (shape.objectType == 3) format.setLineVisible(true);

		// Without a w attribute the current line width is kept.
		if (XmlHelper.hasAttribute(elem, "w"))
		{
			int width = XmlHelper.getIntAttribute(elem, "w");
			format.setLineWidth(width);
		}

		NodeList children = elem.getChildNodes();

		for (int i = 0, size = children.getLength(); i < size; i++) {

			if (children.item(i) instanceof Element) {

				Element xelem = (Element) children.item(i);
				String localName = xelem.getLocalName();

				if (localName.equals("miter")) {
					readMiter(shape, xelem);
				}
				else if (localName.equals("headEnd")) {
					readHeadEnd(shape, xelem);
				}
				else if (localName.equals("round")) {
					readRoundJoin(shape, xelem);
				}
				else if (localName.equals("solidFill")) {
					// create a transformed color for the line
					com.selnotia.style.TransformedColor color = factory.readTransform(shape, xelem);
					// As with the shape fill, the color object and its RGB value are both stored.
					shape.setLineColor(color);
					shape.setLineRgb(color.getRgb());
				}
				else if (localName.equals("noFill")) {
					format.setLineVisible(false);
				}
				else if (localName.equals("tailEnd")) {
					readTailEnd(shape, xelem);
				}
			}
		}
	}

	/**
	 * Reads miter join limit from a line's {@code <a:miter>} element.
	 *
	 * @param shape the shape whose format to update
	 * @param elem the {@code <a:miter>} DOM element
	 */
	private void readMiter(Shape shape, Element elem) {
		Shape.ShapeFormat format = shape.getFormat();

		// A miter element without lim leaves the limit unchanged.
		if (XmlHelper.hasAttribute(elem, "lim"))
		{
			int miterLimit = XmlHelper.getIntAttribute(elem, "lim");
			format.setMiterLimit(miterLimit);
		}
	}

	/**
	 * Reads round join style from a line's {@code <a:round>} element.
	 * Currently a no-op.
	 *
	 * @param shape the shape whose format to update
	 * @param elem the {@code <a:round>} DOM element
	 */
	private void readRoundJoin(Shape shape, Element elem) {

	}

	/**
	 * Reads head-end arrow style from a line's {@code <a:headEnd>}
	 * element.  Currently a no-op.
	 *
	 * @param shape the shape whose format to update
	 * @param elem the {@code <a:headEnd>} DOM element
	 */
	private void readHeadEnd(Shape shape, Element elem) {

	}

	/**
	 * Reads tail-end arrow style from a line's {@code <a:tailEnd>}
	 * element.  Currently a no-op.
	 *
	 * @param shape the shape whose format to update
	 * @param elem the {@code <a:tailEnd>} DOM element
	 */
	private void readTailEnd(Shape shape, Element elem) {

	}

	// ==================================================================
	//  Writing: Shape model -> XML
	// ==================================================================

	/**
	 * Writes a shape's properties (transform, geometry, fill, line)
	 * to the XML writer.
	 *
	 * @param shape the shape to serialize
	 * @param xmlWriter the output writer
	 */
	public void writeShapeProperties(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		int bwMode = shape.getFormat().getBwMode();   // check shape's bwMode value
		// The attribute is written first, while the enclosing element's start tag is still open.
		// Code 1 (auto) is left out, and unknown codes come out as "clr".
		String bwModeName = bwModeName(bwMode);
		// auto (1) is not written
		if (bwModeName != null && bwMode != 1)
			xmlWriter.writeAttribute("bwMode", bwModeName);

		// Children follow the spPr order: xfrm, geometry, fill, line.
		writeTransform(shape, xmlWriter);

		// Geometry only for shape kinds 1 and 3
		if (shape.getKind() == 1 || shape.getKind() == 3) {
			// If shape has parser-populated custom geometry XML, write it verbatim
			if (shape.customGeometryXml != null) {
				xmlWriter.writeRaw(shape.customGeometryXml);
			} else {
				writePresetGeometry(shape, xmlWriter);
			}
		}

		// The shape fill honors fill visibility (forceFill false) and may carry an alpha child.
		writeFill(shape, com.selnotia.spreadsheet.DrawingPrinter.getFill(shape), xmlWriter, false);
		writeLine(shape, xmlWriter);
	}

	/**
	 * Maps a bwMode int code to its DrawingML XML attribute value string.
	 */
	private String bwModeName(int mode) {
		switch (mode) {
			case 0:  return "clr";
			case 1:  return "auto";
			case 2:  return "gray";
			case 3:  return "ltGray";
			case 4:  return "invGray";
			case 5:  return "blackGray";
			case 6:  return "blackWhite";
			case 7:  return "grayWhite";
			case 8:  return "black";
			case 9:  return "white";
			case 10: return "hidden";
			default: return "clr";
		}
	}

	/**
	 * Writes the {@code <a:xfrm>} element with off, ext, and optional
	 * chOff / chExt for groups.
	 *
	 * @param shape the shape whose transform to serialize
	 * @param xmlWriter the output writer
	 */
	public void writeTransform(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		boolean isGroup = shape instanceof ShapeGroup;

		// transform
		ValidationException xfrm = shape.getFormat().getTransform();

		xmlWriter.startElement("a:xfrm");
		xmlWriter.writeBooleanAttributeIfChanged("flipH", xfrm.isFlipH(), false);
		xmlWriter.writeBooleanAttributeIfChanged("flipV", xfrm.isFlipV(), false);
		// DrawingML stores rotation in 60000ths of a degree, so 45.0 becomes 2700000. Anything
		// finer than that unit is truncated.
		xmlWriter.writeIntAttributeIfChanged("rot", (int) (xfrm.getRotation() * 60000.0), 0);

		writeOffset(xfrm, xmlWriter);
		writeExtent(xfrm, xmlWriter);

		// Groups add chOff and chExt after off and ext.
		if (isGroup) {
			com.selnotia.style.IntRect childBounds = ((ShapeGroup) shape).getSelection();
			writeChildOffset(childBounds, xmlWriter);
			writeChildExtent(childBounds, xmlWriter);
		}

		xmlWriter.endElement();
	}

	/**
	 * Writes the {@code <a:off>} element.
	 *
	 * @param xfrm the transform holding position
	 * @param xmlWriter the output writer
	 */
	private void writeOffset(ValidationException xfrm, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:off");
		xmlWriter.writeIntAttribute("x", xfrm.getRect().left);
		xmlWriter.writeIntAttribute("y", xfrm.getRect().top);
		xmlWriter.endElement();
	}

	/**
	 * Writes the {@code <a:ext>} element.
	 *
	 * @param xfrm the transform holding size
	 * @param xmlWriter the output writer
	 */
	private void writeExtent(ValidationException xfrm, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:ext");
		xmlWriter.writeIntAttribute("cx", xfrm.getRect().width);
		xmlWriter.writeIntAttribute("cy", xfrm.getRect().height);
		xmlWriter.endElement();
	}

	/**
	 * Writes the {@code <a:chOff>} element for a group's child bounds.
	 *
	 * @param childBounds the child coordinate bounds
	 * @param xmlWriter the output writer
	 */
	private void writeChildOffset(com.selnotia.style.IntRect childBounds, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:chOff");
		xmlWriter.writeIntAttribute("x", childBounds.left);
		xmlWriter.writeIntAttribute("y", childBounds.top);
		xmlWriter.endElement();
	}

	/**
	 * Writes the {@code <a:chExt>} element for a group's child bounds.
	 *
	 * @param childBounds the child coordinate bounds
	 * @param xmlWriter the output writer
	 */
	private void writeChildExtent(com.selnotia.style.IntRect childBounds, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:chExt");
		xmlWriter.writeIntAttribute("cx", childBounds.getWidth());
		xmlWriter.writeIntAttribute("cy", childBounds.getHeight());
		xmlWriter.endElement();
	}

	/**
	 * Writes the {@code <a:prstGeom>} element: the stored preset name
	 * if there is one, otherwise a name derived from the shape's style.
	 *
	 * @param shape the shape whose geometry to serialize
	 * @param xmlWriter the output writer
	 */
	protected void writePresetGeometry(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		Shape.ShapeFormat format = shape.getFormat();

		xmlWriter.startElement("a:prstGeom");

		// A stored preset name wins, then rect for kind 3, then a name from the preset style.
		// Style 3 also maps to rect, and any other style leaves prst unwritten.
		if (shape.presetName != null) {
			xmlWriter.writeAttribute("prst", shape.presetName);
		} else if (shape.getKind() == 3) {
			xmlWriter.writeAttribute("prst", "rect");
		} else {
			switch (format.getPresetStyle()) {
				case 0:
				case 3:
					xmlWriter.writeAttribute("prst", "rect"); break;
				case 1:
					xmlWriter.writeAttribute("prst", "ellipse"); break;
				case 2:
					xmlWriter.writeAttribute("prst", "line"); break;
				default:
					break;
			}
		}

		// avLst is always written empty; adjust values are never written.
		writeAvList(shape, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Writes an empty {@code <a:avLst/>} (adjust values list).
	 *
	 * @param shape the shape (unused)
	 * @param xmlWriter the output writer
	 */
	protected void writeAvList(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:avLst");
		xmlWriter.endElement();
	}

	/**
	 * Writes the fill element ({@code <a:solidFill>} or
	 * {@code <a:noFill>}) based on the shape's fillable flag.
	 *
	 * @param shape the shape holding fill properties
	 * @param fillColor the effective fill color
	 * @param xmlWriter the output writer
	 * @param forceFill if true, always write the solid fill
	 */
	protected void writeFill(Shape shape, com.selnotia.style.RgbColor fillColor, com.selnotia.util.XmlWriter xmlWriter, boolean forceFill) {
		Shape.ShapeFormat format = shape.getFormat();
		// A shape that was given no colour keeps the fill of its style: no fill element is written.
		if (fillColor == null && (forceFill || format.isFillVisible()))
			return;

		// With forceFill a solid fill is written regardless of fill visibility. The flag is also
		// passed as noAlpha, so a forced fill never gets an <a:alpha> child.
		if (!forceFill)
		{
			if (format.isFillVisible()) {
				xmlWriter.startElement("a:solidFill");
				writeColor(shape, fillColor, xmlWriter, forceFill);
				xmlWriter.endElement();
			} else {
				xmlWriter.startElement("a:noFill");
				xmlWriter.endElement();
			}
		}
		else
		{
			xmlWriter.startElement("a:solidFill");
			writeColor(shape, fillColor, xmlWriter, forceFill);
			xmlWriter.endElement();
		}
	}

	/**
	 * Writes a color element (a transformed color, or srgbClr)
	 * with optional alpha.
	 *
	 * @param shape the shape holding the alpha value
	 * @param color the color to write
	 * @param xmlWriter the output writer
	 * @param noAlpha if true, suppress alpha/transparency
	 */
	protected void writeColor(Shape shape, com.selnotia.style.RgbColor color, com.selnotia.util.XmlWriter xmlWriter, boolean noAlpha) {
		// A TransformedColor writes its own element; noAlpha and the shape's alpha are not applied
		// to it.
		if (color instanceof com.selnotia.style.TransformedColor) {
			((com.selnotia.style.TransformedColor) color).writeTo(xmlWriter);
		} else {
			xmlWriter.startElement("a:srgbClr");
			xmlWriter.writeAttribute("val", hexColor(color.getRgb()));
			if (!noAlpha)
				writeAlpha(shape, xmlWriter);
			xmlWriter.endElement();
		}
	}

	/**
	 * Converts an RGB integer to a 6-digit hex string.
	 *
	 * @param rgb the RGB color value
	 * @return hex color string
	 */
	private String hexColor(int rgb) {
		TextBuffer temp = new TextBuffer();
		// The value is padded to six hex digits, the form srgbClr's val expects.
		temp.appendHexFixed(rgb, 6);
		return temp.toString();
	}

	/**
	 * Writes an {@code <a:alpha>} element for non-opaque fills.
	 * Skipped for fully opaque shapes.
	 *
	 * @param shape the shape holding the alpha value
	 * @param xmlWriter the output writer
	 */
	protected void writeAlpha(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		// alpha
		double alphaValue = shape.getFormat().getAlpha();

		// skip for opaque
		if (alphaValue == 1.0)
			return;

		xmlWriter.startElement("a:alpha");
		// DrawingML alpha is in thousandths of a percent, so 0.5 becomes 50000. Only exactly 1.0
		// counts as opaque and skips the element.
		xmlWriter.writeIntAttribute("val", (int) (alphaValue * 100000.0));
		xmlWriter.endElement();
	}

	/**
	 * Writes the {@code <a:ln>} element with width, fill, and line
	 * properties.  Writes {@code <a:noFill>} for lines that should
	 * not be rendered.
	 *
	 * @param shape the shape holding line properties
	 * @param xmlWriter the output writer
	 */
	protected void writeLine(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		Shape.ShapeFormat format = shape.getFormat();

		// Types 1 and 3 always get an <a:ln>: a full one when visible, a noFill one otherwise.
		// Other types write the noFill form when hidden, and type 0 writes nothing when visible.
		if (shape.objectType != 3 && shape.objectType != 1) {
			if (format.isLineVisible() == false) {
				xmlWriter.startElement("a:ln");
				xmlWriter.startElement("a:noFill");
				xmlWriter.endElement();    // a:noFill
				xmlWriter.endElement(); // a:ln
				return;
			}

			if (shape.objectType == 0 || shape.objectType == 3)
				return;

			// Children go fill, miter, round, headEnd, tailEnd. The line color is always written
			// as a solid fill without alpha.
			xmlWriter.startElement("a:ln");
			xmlWriter.writeIntAttribute("w", format.getLineWidth());

			writeFill(shape, shape.getLineColor(), xmlWriter, true);

			writeMiter(shape, xmlWriter);
			writeRoundJoin(shape, xmlWriter);
			writeHeadEnd(shape, xmlWriter);
			writeTailEnd(shape, xmlWriter);

			xmlWriter.endElement(); // a:ln

		} else {
			if (format.isLineVisible()) {
				xmlWriter.startElement("a:ln");
				xmlWriter.writeIntAttribute("w", format.getLineWidth());
				writeFill(shape, shape.getLineColor(), xmlWriter, true);
				writeMiter(shape, xmlWriter);
				writeRoundJoin(shape, xmlWriter);
				writeHeadEnd(shape, xmlWriter);
				writeTailEnd(shape, xmlWriter);
				xmlWriter.endElement(); // a:ln
			} else {
				xmlWriter.startElement("a:ln");
				xmlWriter.startElement("a:noFill");
				xmlWriter.endElement();  // a:noFill
				xmlWriter.endElement(); // a:ln
			}
		}
	}

	/**
	 * Writes the {@code <a:miter>} element if the line's miter
	 * limit differs from 524288.
	 *
	 * @param shape the shape holding the line format
	 * @param xmlWriter the output writer
	 */
	protected void writeMiter(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		Shape.ShapeFormat format = shape.getFormat();
		int limit = format.getMiterLimit();

		// A limit of exactly 524288 is never written.
		if (limit == 524288)
			return;

		xmlWriter.startElement("a:miter");
		xmlWriter.writeIntAttribute("lim", limit);
		xmlWriter.endElement();
	}

	/**
	 * Writes an empty {@code <a:round>} element, except for object
	 * types 0 and 3.
	 *
	 * @param shape the shape holding the line format
	 * @param xmlWriter the output writer
	 */
	protected void writeRoundJoin(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		if (shape.objectType == 0 || shape.objectType == 3)
			return;

		xmlWriter.startElement("a:round");
		xmlWriter.endElement();
	}

	/**
	 * Writes an empty {@code <a:headEnd/>} (arrow head cap).
	 *
	 * @param shape the shape (unused)
	 * @param xmlWriter the output writer
	 */
	protected void writeHeadEnd(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:headEnd");
		xmlWriter.endElement();
	}

	/**
	 * Writes an empty {@code <a:tailEnd/>} (arrow tail cap).
	 *
	 * @param shape the shape (unused)
	 * @param xmlWriter the output writer
	 */
	protected void writeTailEnd(Shape shape, com.selnotia.util.XmlWriter xmlWriter) {
		xmlWriter.startElement("a:tailEnd");
		xmlWriter.endElement();
	}
}
