/*
 * Reads a worksheet's DrawingML drawing part into shapes on the sheet's drawing container, and
 * writes those shapes back as a drawing part. readDrawing parses the part and hands each anchor
 * element to readAnchorContent. For an AlternateContent element it reads only the Choice.
 * readAnchorContent sends pictures, chart frames, groups and plain shapes to their readers, which
 * build shapes through createShape and place them using the shared anchor and offsets fields.
 * writeDrawing emits each shape in a twoCellAnchor, either regenerated or as raw XML kept at read
 * time. writeChart buffers each chart part in the context's chartWriters, which flushCharts writes
 * out and clears, so every drawing write ends with flushCharts.
 */
package com.selnotia.drawing;

import com.selnotia.chart.ChartSheet;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.ChartXmlReader;
import com.selnotia.spreadsheet.ChartXmlWriter;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.DrawingTextWriter;
import com.selnotia.spreadsheet.Alignment;
import com.selnotia.spreadsheet.Alignment2;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RichTextWriter;
import com.selnotia.spreadsheet.SheetDrawingWriter;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.TextBodyParser;
import com.selnotia.spreadsheet.TextRun;
import com.selnotia.ss.Workbook;
import com.selnotia.style.Box;
import com.selnotia.style.ColorTransform;
import com.selnotia.style.DoubleRect;
import com.selnotia.style.IntPoint;
import com.selnotia.style.IntRect;
import com.selnotia.style.Offset;
import com.selnotia.style.Point;
import com.selnotia.style.WrapLayout;
import com.selnotia.style.TransformedColor;
import com.selnotia.style.color.ColorReader;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the DrawingML drawing parts of worksheets and chart sheets.
 */
public class ShapeFactory {

	/**
	 * EMU offsets into the first cell (left, top) and the last cell (right, bottom) of the anchor
	 * being read. readAnchorContent clears them for each anchor, the marker readers fill them, and
	 * every reader passes them to applyOffsets.
	 */
	private IntRect      offsets = new IntRect();
	/**
	 * Anchor of the element being read. Each anchor element gets a new instance, and that same
	 * instance is handed to the shape by setAnchor, so later changes to width or fixedSize reach
	 * the shape. Inside a group, the group and all its children receive this one object.
	 */
	private ControlAnchor anchor = new ControlAnchor();
	private Workbook workbook;
	protected OoxmlPartBase context;
	/**
	 * True only while readDrawing is inside a top-level AlternateContent element.
	 * readAnchorContent copies it, with the Requires prefix and namespace, onto the last shape of
	 * each anchor.
	 */
	private boolean inAlternateContent = false;
	/**
	 * Requires attribute of the Choice being read, and the namespace it declares; both are null
	 * outside AlternateContent or when the Choice has no Requires.
	 */
	private String requiresPrefix;
	private String requiresNamespace;


	/**
	 * The context supplies part names, relationship loading and the chart buffers; the workbook
	 * supplies the image intern table and the regenerateDrawings flag that writing consults.
	 */
	public ShapeFactory(OoxmlPartBase context, Workbook workbook) {
		this.context = context;
		this.workbook = workbook;
	}
	
	/**
	 * Builds a shape by class: 3 is a TextShape that holds a picture, 4 a ShapeGroup, 1 a
	 * ThreadedCommentThread whose subtype is nodeType. It adds the shape to parent when one is
	 * given, else to the sheet's container. It returns null for any other class, and for class 1
	 * when nodeType is not 0, 1, 2, 3 or 19. Bounds are truncated to int; every caller passes 0,
	 * 0, 1, 1 and replaces the anchor afterwards.
	 */
	private Shape createShape(SheetImpl ws, ShapeGroup parent, int shapeClass, int nodeType, double dxLeft, double dyTop, double dxRight, double dyBottom) throws XlsException {

		boolean inGroup = (parent != null);
		
		// The container's model is given to every new shape, including shapes added to a group
		// rather than to the container.
		ShapeGroup objects = ws.getDrawingContainer();
		ControlAnchor anchor = new ControlAnchor();
		anchor.setBounds((int)dxLeft, (int)dyTop, (int)dxRight, (int)dyBottom);

		Shape shape = null;
		switch(shapeClass) {
		case 3:
			TextShape text = new TextShape(objects.model, anchor);
			// Each picture starts with an ImageData built from null. readPicture replaces it
			// through setImage only when the blip bytes are read without error.
			text.setImage(new ImageData(null, false));
			text.initializeText();
			if (inGroup) {
				parent.add(text);
			}
			else {
				objects.add(text);
			}
			shape = text;
			break;
		case 4:
			shape = new ShapeGroup(objects.model, anchor);
			if (inGroup) {
				parent.add(shape);
			}
			else {
				objects.add(shape);
			}
			break;
		case 1:
			ThreadedCommentThread comment = null;
			switch(nodeType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 19:
					comment = new ThreadedCommentThread(objects.model, anchor, (short)nodeType);
					comment.initialize();
					if (inGroup) {
						parent.add(comment);
					}
					else {
						objects.add(comment);
					}
					shape = comment;
					break;
				default:
				break;
			}
			break;
		default:
				break;
		}
		return shape;
	}
	/**
	 * Resolves pathname against xl/worksheets/, loads the drawing's relationship part, parses the
	 * drawing XML and reads each element child of the root. An exception in one anchor is printed
	 * and the remaining anchors are still read. A failure opening or parsing the part stops
	 * reading, but loadImages runs in either case.
	 */
	public void readDrawing(PackageStore reader, SheetDrawingWriter drawing, SheetImpl ws, String pathname) {
		
		String drawingXmlName = OoxmlPartBase.resolvePartPath("xl/worksheets/", pathname);
		
		try {
			pathname.lastIndexOf('/');
			// Reader part names begin with a slash, so the relationship path and the drawing path
			// are both prefixed with one.
			String relPartName = "/" + OoxmlPartBase.relsPathFor(drawingXmlName);

			
			Relationships drawingRels = SheetDrawingWriter.loadRelationships(reader, relPartName);
			InputStream xmlData = reader.getInputStream('/' + drawingXmlName);
			Element root = XmlHelper.parse(xmlData).getDocumentElement();
			
			Element drawingNode;

			NodeList children = root.getChildNodes();
			int nodeCount = children.getLength();
			
			String openTag;


			for (int i = 0; i < nodeCount; i++) {
				if (!(children.item(i) instanceof Element)) {
					continue;
				}
				// Reset for every top-level element, so an earlier AlternateContent's flag cannot
				// reach a plain anchor that follows it.
				this.inAlternateContent = false;
				drawingNode = (Element) children.item(i);
				openTag = drawingNode.getLocalName();
				if(openTag.equals("AlternateContent")) {
					this.inAlternateContent = true;
					requiresPrefix = null;
					requiresNamespace = null;
					// Only the first element child of AlternateContent, the Choice, is read, since
					// the Fallback holds another copy of the same objects. Its Requires prefix and
					// namespace are set before its anchors are read, so each anchor carries them.
					NodeList alternateNodeList = drawingNode.getChildNodes();
					int nodeListLength = alternateNodeList.getLength();
					for(int count = 0; count < nodeListLength; count++) {
						if(!(alternateNodeList.item(count) instanceof Element)) {
							continue;
						}
						// Anchors inside the Choice are read with the same readAnchor as top-level
						// anchors, so they produce the same shape kinds.
						Element drawingNode_1 = (Element)alternateNodeList.item(count);
						requiresPrefix = XmlHelper.getAttribute(drawingNode_1, "Requires");
						if(requiresPrefix != null) {
							requiresNamespace = XmlHelper.getAttribute(drawingNode_1, "xmlns:" + requiresPrefix );
						}
						NodeList aNode = drawingNode_1.getChildNodes();
						int aLength = aNode.getLength();
						for(int j = 0; j < aLength; j++) {
							if(!(aNode.item(j) instanceof Element)) {
								continue;
							}
							try {
								readAnchor(reader, drawing, (Element)aNode.item(j), ws, drawingRels);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Ends the scan after the first element child, which leaves any Fallback
						// unread.
						break;
					}
				}else {
					try {
						readAnchor(reader, drawing, drawingNode, ws, drawingRels);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after all anchors, because reading adds image relationships to
		// ws.drawingRelationships, and loadImages loads the image bytes from that map.
		loadImages(ws, drawing);
	}
	
	/**
	 * Accepts only twoCellAnchor, oneCellAnchor and absoluteAnchor, and ignores any other element.
	 * All three kinds go to one reader, which tells them apart by the children it meets: from and
	 * to markers, or pos and ext.
	 */
	public void readAnchor(PackageStore reader, SheetDrawingWriter drawing, Element drawingNode, SheetImpl ws, Relationships drawingRels) throws XlsException {
		String openTag = drawingNode.getLocalName();
		if (openTag.equals("twoCellAnchor")) {
			readAnchorContent(reader, drawing, drawingNode, ws, drawingRels);
		}
		else if (openTag.equals("oneCellAnchor")) {
			readAnchorContent(reader, drawing, drawingNode, ws, drawingRels);
		}
		else if (openTag.equals("absoluteAnchor")) {
			readAnchorContent(reader, drawing, drawingNode, ws, drawingRels);
		}
	}

	private void readAnchorContent(PackageStore reader, SheetDrawingWriter drawing, Element drawingNode, SheetImpl ws, Relationships drawingRels) throws XlsException {
		
		Shape child = null;
		// In the SpreadsheetML schema only twoCellAnchor carries editAs. For the other two kinds
		// it is null, and applyAnchorType then leaves the anchor format unchanged.
		String editAs = XmlHelper.getAttribute(drawingNode, "editAs");

		// The anchor and offsets are fields shared by every reader below. Each anchor element gets
		// an anchor of its own and clears the offsets, and readPicture, readGroup, readShape and readGraphicFrame read them
		// as they stand when the content element is reached. So the from and to markers must come
		// before the content child in document order, or the shape gets the previous anchor's cell
		// range.
		anchor = new ControlAnchor();
		offsets.clear();
		IntPoint extent = new IntPoint();
		
		Offset pos = null;
		DoubleRect box = new DoubleRect();
		String openTag;
		// Relationship id to relationship, gathered from group content and web extension frames.
		// At the end it is merged into ws.drawingRelationships, so loadImages and later writes see
		// those targets.
		HashMap<String, Relationship> vmlShapeWithHyperlinks = new HashMap<String, Relationship>();

		NodeList children = drawingNode.getChildNodes();
		int nodeCount = children.getLength();
		
		for (int i = 0; i < nodeCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			
			Element drawingElement = (Element) children.item(i);
			openTag = drawingElement.getLocalName();
			if (openTag.equals("from")) {
				readFromMarker(anchor, offsets, drawingElement);
			}
			else if (openTag.equals("to")) {
				readToMarker(anchor, offsets, drawingElement);
			}
			else if (openTag.equals("pos")) {
				// pos gives the top-left corner in EMUs. Only absolute anchors have it, so pos
				// stays null elsewhere.
				int offsetX = XmlHelper.getIntAttribute(drawingElement, "x");
				int offsetY = XmlHelper.getIntAttribute(drawingElement, "y");
				pos = new Offset(offsetX, offsetY);
			}
			else if (openTag.equals("ext")) {
				// ext gives the size in EMUs. A twoCellAnchor has no ext, so extent stays 0 by 0
				// and every reader skips its size step.
				extent.x = XmlHelper.getIntAttribute(drawingElement, "cx");
				extent.y = XmlHelper.getIntAttribute(drawingElement, "cy");
				// A box exists only when pos came before ext, as in absolute anchors. In one-cell
				// and two-cell anchors it stays empty and the step that places a graphicFrame or a
				// picture by the box is skipped.
				if (pos != null) {
					// With pos x=100, y=200 and ext cx=300, cy=400, the box is left 100, top 200,
					// right 400, bottom 600.
					box = new DoubleRect(pos.x, pos.y, pos.x + extent.x, pos.y + extent.y);
				}
			}
			else if (openTag.equals("pic")) {
				// createShape class 3 always yields a TextShape. parsed true makes the picture
				// take the regenerating write path.
				child = readPicture(drawing, null, drawingElement, drawingRels, extent, editAs, ws);
				((TextShape) child).parsed = true;
				if (!box.isEmpty()) {
					// setScaledBounds recomputes the anchor's cells from the EMU box, replacing
					// the placement readPicture made from the markers.
					ws.getOwner().setScaledBounds(anchor, box);
					anchor.fixedPosition = true;
				}
			}
			else if (openTag.equals("graphicFrame")) {
				// Any exception in the block below is printed, and the frame then keeps the
				// placement readGraphicFrame gave it.
				child = readGraphicFrame(drawing, null, drawingElement, drawingRels, extent, editAs, ws, false);
				
				if (!box.isEmpty()) {
					try {
						TextRun chart = (TextRun)child;
						ws.getOwner().setScaledBounds(anchor, box);
						// The extent is multiplied by the constant named pixel and truncated to
						// long. Setting fixedSize and fixedPosition together makes getEditAs write
						// the anchor as absolute.
						if(extent.x != 0 && extent.y != 0) {
							final double pixel = 0.00010498687664041995;
							anchor.width = (long) (extent.x * pixel);
							anchor.height = (long) (extent.y * pixel);
							anchor.fixedSize = true;
							anchor.fixedPosition = true;
						}
						chart.setAnchor(anchor);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (openTag.equals("grpSp")) {
				// readGroup sets parsed true, and sets it back to false only when a nested
				// graphicFrame had no chart. So image relationships are collected only for groups
				// that will be written back as raw XML.
				child = readGroup(drawing, ws, null, drawingElement, extent, drawingRels);
				if(child.parsed == null || child.parsed.equals(false)) {
					collectImageRels(workbook, child, drawingElement, drawingRels, vmlShapeWithHyperlinks);
				}
			}
			else if (openTag.equals("sp") || openTag.equals("cxnSp")) {
				// Connectors and ordinary shapes go to the same reader; a null editAs leaves the
				// anchor format unchanged.
				child = readShape(ws, null, drawingRels, drawingElement, extent, editAs, false);
			}
			else if (openTag.equals("AlternateContent")) {
				// AlternateContent inside an anchor holds an extension frame. The Choice's
				// Requires attribute names a prefix whose xmlns declaration on the Choice gives
				// the namespace: one containing chartex marks a chartex frame, one containing
				// webextension a web extension.
				boolean hasChartEx = false;
				boolean hasWebExt = false;
				Element graphicFrameNode = null;
				Element mcChoice = XmlHelper.findChild(drawingElement, "Choice");
				if(mcChoice != null) {
					if(XmlHelper.hasAttribute(mcChoice, "Requires")) {
						String nsStr = "xmlns:" + XmlHelper.getAttribute(mcChoice, "Requires");
						if(XmlHelper.hasAttribute(mcChoice, nsStr)) {
							String ns = XmlHelper.getAttribute(mcChoice, nsStr);
							if(ns.indexOf("chartex") != -1) {
								hasChartEx = true;
							}else if(ns.indexOf("webextension") != -1) {
								hasWebExt = true;
							}
						}
					}
					graphicFrameNode = XmlHelper.findChild(mcChoice, "graphicFrame");
				}
				
				// A chartex frame is read with isChartEx true, which keeps the chart part as XML
				// text instead of parsing it into a chart model.
				if(hasChartEx == true && graphicFrameNode != null) {
					child = (TextRun)readGraphicFrame(drawing, null, graphicFrameNode, drawingRels, extent, editAs, ws, true);
					
					if (!box.isEmpty()) {
						try {
							TextRun chart = (TextRun)child;
							ws.getOwner().setScaledBounds(anchor, box);
							if(extent.x != 0 && extent.y != 0) {
								final double pixel = 0.00010498687664041995;
								anchor.width = (long) (extent.x * pixel);
								anchor.height = (long) (extent.y * pixel);
								anchor.fixedSize = true;
								anchor.fixedPosition = true;
							}
							chart.setAnchor(anchor);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Skips the placeholder below, so the chartex frame stays as this anchor's
					// child and still gets the AlternateContent flags after the loop.
					if(child != null) {
						continue;
					}
				}
				// A type-1 placeholder shape is created here unless a chartex frame was read
				// above. It replaces child, so the AlternateContent flags at the end of
				// this method land on the placeholder. The whole AlternateContent element is kept
				// below as its raw XML for write-back.
				child = ws.addShape((short) 1, 0.0, 0.0, 1.0, 1.0);
				ThreadedCommentThread v = (ThreadedCommentThread)child;
				
				// Placed from the markers and extent in the same way readShape places a shape.
				applyOffsets(ws.getOwner(), anchor, offsets);
				if(extent.x != 0 && extent.y != 0) {
					// The extent is scaled by the constant named twip, 1/635, and truncated: cx
					// 635000 gives width 1000. fixedSize true with fixedPosition false makes
					// getEditAs write oneCell.
					final double twip = 1 / 635.0;
					anchor.width = (long) (extent.x * twip);
					anchor.height = (long) (extent.y * twip);
					anchor.fixedSize = true;
					anchor.fixedPosition = false;
					anchor.applySize(ws);
				}
				v.setAnchor(anchor);
				applyAnchorType(editAs, child);
				if(graphicFrameNode != null) {
					Element nvGraphicFramePr = XmlHelper.findChild(graphicFrameNode, "nvGraphicFramePr");
					if(nvGraphicFramePr != null) {
						readNonVisualProps(v, nvGraphicFramePr, drawingRels);
					}
				}
				
				// Only web extension content has its relationships collected, so the targets its
				// raw XML refers to are kept in ws.drawingRelationships.
				if(hasWebExt == true ) {
					collectImageRels(workbook, child, drawingElement, drawingRels, vmlShapeWithHyperlinks);
				}
				StringWriter stringWriter = new StringWriter();
				try {
					Transformer xf = TransformerFactory.newInstance().newTransformer();
					xf.transform(new DOMSource(drawingElement), new StreamResult(stringWriter));
					
					String xmlstr = stringWriter.toString();
					// Transformer output begins with an XML declaration. Cutting after the first
					// "?>" keeps only the element's markup, so it can be spliced into the drawing
					// on write.
					int cutoff = xmlstr.indexOf("?>");
					String content = xmlstr.substring(cutoff + 2);
					v.rawXml = content;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(openTag.equals("clientData")) {
			}
		}
		// Only the last shape built in this anchor receives the flags; earlier children of the
		// same anchor keep their defaults.
		if(child != null && this.inAlternateContent == true) {
			child.alternateContent = this.inAlternateContent;
			child.requiresPrefix = requiresPrefix;
			child.requiresNamespace = requiresNamespace;
		}
		// Entries are keyed by relationship id, so an id already present in
		// ws.drawingRelationships is replaced by the one collected here.
		if(vmlShapeWithHyperlinks.size()>0) {
			if(ws.drawingRelationships == null) {
				ws.drawingRelationships  = new Relationships();
			}
			for(Map.Entry<String, Relationship> entry : vmlShapeWithHyperlinks.entrySet()) {
				ws.drawingRelationships.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Fills the anchor's first column and row, and the left and top offsets, from a from marker.
	 */
	private void readFromMarker(ControlAnchor anchor, IntRect offsets, Element from) {
		// read from col and offset
		Point coordinate = new Point();
		Point offset = new Point();
		readMarkerPair(coordinate, offset, from);
		anchor.setFirstColumn(coordinate.x);
		anchor.setFirstRow(coordinate.y);
		offsets.left = offset.x;
		offsets.top = offset.y;
	}

	/**
	 * Fills the anchor's last column and row, and the right and bottom offsets, from a to marker.
	 * readAnchorContent cleared the offsets, so a missing to marker leaves right and bottom at
	 * their cleared values.
	 */
	private void readToMarker(ControlAnchor anchor, IntRect offsets, Element to) {
		// read to col and offset
		Point coordinate = new Point();
		Point offset = new Point();
		readMarkerPair(coordinate, offset, to);
		anchor.setLastColumn(coordinate.x);
		anchor.setLastRow(coordinate.y);
		offsets.right = offset.x;
		offsets.bottom = offset.y;
	}

	/**
	 * Places the anchor by its cells and the offsets into them, in EMUs, that a drawing part
	 * gives: left and top into the first cell, right and bottom into the last.
	 */
	private static void applyOffsets(DrawingOwner owner, ControlAnchor anchor, IntRect offsets) {
		// setBounds with the cell indexes gives the anchor whole-cell bounds, which
		// getScaledBounds turns into EMUs before the offsets are added. Example: a first column
		// whose left edge scales to 1000000 with colOff 50000 gives bounds.left 1050000.
		// setScaledBounds then places the anchor there.
		anchor.setBounds(anchor.getFirstColumn(), anchor.getFirstRow(), anchor.getLastColumn(), anchor.getLastRow());
		DoubleRect bounds = new DoubleRect();
		owner.getScaledBounds(anchor, bounds);
		bounds.left += offsets.left;
		bounds.top += offsets.top;
		bounds.right += offsets.right;
		bounds.bottom += offsets.bottom;
		owner.setScaledBounds(anchor, bounds);
	}

	/**
	 * The inverse of applyOffsets: the offsets, in EMUs, of the anchor into its first and last
	 * cells.
	 */
	private static void computeOffsets(DrawingOwner owner, ControlAnchor anchor, IntRect offsets) {
		// The shape's own EMU bounds are compared with those of a copy that spans whole cells.
		// Example: bounds.left 1050000 against a cell left of 1000000 gives offsets.left 50000,
		// the value applyOffsets started from. Each difference is truncated to int.
		DoubleRect bounds = new DoubleRect();
		owner.getScaledBounds(anchor, bounds);
		ControlAnchor cells = new ControlAnchor();
		cells.setBounds(anchor.getFirstColumn(), anchor.getFirstRow(), anchor.getLastColumn(), anchor.getLastRow());
		DoubleRect cellBounds = new DoubleRect();
		owner.getScaledBounds(cells, cellBounds);
		offsets.left = (int) (bounds.left - cellBounds.left);
		offsets.top = (int) (bounds.top - cellBounds.top);
		offsets.right = (int) (bounds.right - cellBounds.right);
		offsets.bottom = (int) (bounds.bottom - cellBounds.bottom);
	}

	/**
	 * col and row go into coordinate, colOff and rowOff into offset; each is looked up under its
	 * xdr-prefixed name.
	 */
	private void readMarkerPair(Point coordinate, Point offset, Element rowcol) {
		// read from or to col and offset
		String value;
		
		// A value that is not a decimal integer throws NumberFormatException. readDrawing catches
		// it for each anchor, so only that anchor is skipped.
		value = XmlHelper.getText(XmlHelper.getElement(rowcol, "xdr:col"));
		coordinate.x = Integer.parseInt(value);
		value = XmlHelper.getText(XmlHelper.getElement(rowcol, "xdr:colOff"));
		offset.x = Integer.parseInt(value);
		value = XmlHelper.getText(XmlHelper.getElement(rowcol, "xdr:row"));
		coordinate.y = Integer.parseInt(value);
		value = XmlHelper.getText(XmlHelper.getElement(rowcol, "xdr:rowOff"));
		offset.y = Integer.parseInt(value);
	}
	/**
	 * Builds a TextRun chart shape, then reads the frame's non-visual properties, its transform
	 * and its graphic data. A chart element is loaded either through ChartXmlReader or, for
	 * chartex, kept as XML text together with its relationships; the chart's images are loaded in
	 * both cases. It returns null when graphicData holds no chart, and that frame is never added.
	 * A frame with no graphic child is still added.
	 */
	private Shape readGraphicFrame(SheetDrawingWriter drawing, ShapeGroup group, Element graphicFrameNode, Relationships drawingRels, IntPoint extent, String editAs, SheetImpl ws, boolean isChartEx) throws XlsException {
				
		TextRun textRun = new TextRun(ws, new ControlAnchor());
		NodeList children = graphicFrameNode.getChildNodes();
		int nodeCount = children.getLength();
		String openTag;
		for (int i = 0; i < nodeCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element drawingElement = (Element) children.item(i);
			openTag = drawingElement.getLocalName();
			if (openTag.equals("nvGraphicFramePr")) {
				readNonVisualProps(textRun, drawingElement, drawingRels);
			}
			else if (openTag.equals("xfrm")) {
				ShapeXmlCodec codec = new ShapeXmlCodec(this);
				codec.readTransform(textRun, drawingElement);
			}
			else if (openTag.equals("graphic")) {
				Element graphicData = XmlHelper.findChild(drawingElement, "graphicData");
				if (graphicData != null) {
					Element chart = XmlHelper.findChild(graphicData, "chart");
					if (chart != null) {
						String relId = XmlHelper.getAttribute(chart, "r:id");
						// In these Relationship objects getId holds the part path and getTarget
						// the relationship id, as the puts keyed by getTarget elsewhere show. So
						// chartXmlPath is a path relative to the drawing part.
						Relationship chartRel = drawingRels.get(relId);
						String chartXmlPath = chartRel.getId();
						if(isChartEx ) {
							try {
								String chartRealPath = OoxmlPartBase.resolvePartPath("xl/drawings/", chartXmlPath);
								InputStream xmlData = drawing.outputPackage.getInputStream('/' + chartRealPath);

								Element chartRoot = XmlHelper.parse(xmlData).getDocumentElement();
								StringWriter stringWriter = new StringWriter();
								Transformer xf = TransformerFactory.newInstance().newTransformer();
								xf.transform(new DOMSource(chartRoot), new StreamResult(stringWriter));
								// The serialized text keeps its XML declaration, and writeChart
								// writes it unchanged. A non-null chartExXml is also what
								// writeGraphicFrame and writeChart test to choose the chartex
								// form.
								textRun.chartExXml = stringWriter.toString();
								
								String relationshipFileName = OoxmlPartBase.relsPathFor('/' + chartRealPath);
								// The chart part's own relationships are loaded so writeChart can
								// carry its images and style parts over.
								textRun.getChart().relationships = SheetDrawingWriter.loadRelationships(drawing.outputPackage, relationshipFileName);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else {
							new ChartXmlReader().readChart(drawing, textRun, drawing.outputPackage, OoxmlPartBase.resolveXlPath(chartXmlPath));
						}
						// Loads the images named by the chart's relationships into the chart's
						// image map, which linkUserShapeImages reads on write.
						loadChartImages(drawing, textRun.getChart());
					}
					else {
						// A graphicData without a chart, such as another kind of graphic object,
						// yields null. readGroup then marks its group unparsed.
						textRun = null;
					}
				}
			}
		}
		if(textRun != null) {
		
			if (group != null) {
				group.add(textRun);
			}
			else {
				ws.getDrawingContainer().add(textRun);
			}
	
			try {
				// Placement uses the shared anchor fields, so inside a group the frame receives
				// the same anchor object as the group itself.
				applyOffsets(ws.getOwner(), anchor, offsets);
				if(extent.x != 0 && extent.y != 0) {
					final double twip = 1 / 635.0;
					anchor.width = (long) (extent.x * twip);
					anchor.height = (long) (extent.y * twip);
					anchor.fixedSize = true;
					anchor.fixedPosition = false;
					anchor.applySize(ws);
				}
				textRun.setAnchor(anchor);
				// readGroup passes an empty editAs, which is not null and matches no known value,
				// so applyAnchorType gives move-and-size.
				applyAnchorType(editAs, textRun);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return textRun;
	}
	/**
	 * For each image relationship in ws.drawingRelationships, it resolves the path against
	 * xl/charts/ and reads the bytes. SVG parts are loaded through the context instead. Other
	 * images become an ImageData, replaced by the result of workbook.namedRanges.intern, and are
	 * stored in ws.images under the relationship id. With no relationships it returns at once.
	 */
	private void loadImages(SheetImpl ws, SheetDrawingWriter drawing) {

		Relationships drawingRels = ws.drawingRelationships;
		if (drawingRels == null || drawingRels.getMap().size() == 0) {
			return;
		}
		List<Relationship> imageRels = drawingRels.findAllByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		for (Relationship irel : imageRels) {
			String imagePath = OoxmlPartBase.resolvePartPath("xl/charts/", irel.getId());
			byte[] image = drawing.readPart(imagePath);
			if(imagePath.endsWith(".svg")) {
					context.loadRelationshipTarget("xl/charts/", irel);
			}else {
				ImageData data = new ImageData(image);
				data.setPath(imagePath);
				data = workbook.namedRanges.intern(data);
				ws.images.put(irel.getTarget(), data);
			}
		}
	}
	/**
	 * Chart relationships and user-shape relationships are handled the same way. Images from each
	 * set go into the chart's image map, and then every target in the set is loaded through the
	 * context under xl/charts.
	 */
	private void loadChartImages(SheetDrawingWriter drawing, ChartSheet sheet) {
		Relationships chartSheetRels = sheet.relationships;
		if ((chartSheetRels != null) && (chartSheetRels.size() > 0)) {
			List<Relationship> images = chartSheetRels.findAllByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
			loadRelatedImages(drawing, sheet, images, false);
			Hashtable moreRels = chartSheetRels.getMap();
			Iterator<String> it = moreRels.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				Relationship rel = (Relationship)moreRels.get(key);
				String relPath = OoxmlPartBase.resolvePartPath("xl/drawings", rel.getId());
			}
			this.context.loadRelationshipTargets("xl/charts", chartSheetRels);
		}
		Relationships usershapeRels = sheet.userShapeRelationships;
		if ((usershapeRels != null) && (usershapeRels.size() > 0)) {
			List<Relationship> images = usershapeRels.findAllByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
			loadRelatedImages(drawing, sheet, images, true);
			Hashtable moreRels = usershapeRels.getMap();
			Iterator<String> it = moreRels.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				Relationship rel = (Relationship)moreRels.get(key);
				String relPath = OoxmlPartBase.resolvePartPath("xl/drawings", rel.getId());
			}
			this.context.loadRelationshipTargets("xl/charts", usershapeRels);
		}
	}
	/**
	 * Images go into the chart's map keyed by relationship id. Keys from the user-shape set are
	 * prefixed with UserShape, so rId2 there becomes UserShaperId2 and cannot clash with rId2 of
	 * the chart's own set; linkUserShapeImages looks them up with the same prefix.
	 */
	private void loadRelatedImages(SheetDrawingWriter drawing, ChartSheet sheet, List<Relationship> list, boolean isUserShape) {
		if(list.size() > 0) {
		for (Relationship irel : list) {
			String imagePath = OoxmlPartBase.resolvePartPath("xl/charts/", irel.getId());
			byte[] image = drawing.readPart(imagePath);
			ImageData data = new ImageData(image);
			data.setPath(imagePath);
			data = workbook.namedRanges.intern(data);
			if(isUserShape == true) {
				sheet.images.put("UserShape"+irel.getTarget(), data);
			}else {
			sheet.images.put(irel.getTarget(), data);
			}
		}
		}
	}
	
	// root is xdr:pic
	private Shape readPicture(SheetDrawingWriter drawing, ShapeGroup group, Element pictureNode, Relationships drawingRels, IntPoint extent, String editAs, SheetImpl ws) throws XlsException {

		// The picture is placed before its children are read, so the anchor must already hold this
		// anchor element's markers.
		TextShape picture = (TextShape) createShape(ws, group, 3, -1, 0d, 0d, 1d, 1d);

		String blipRelId = null;
		try {
			applyOffsets(ws.getOwner(), anchor, offsets);
			if(extent.x != 0 && extent.y != 0) {
				final double twip = 1 / 635.0;
				anchor.width = (long) (extent.x * twip);
				anchor.height = (long) (extent.y * twip);
				anchor.fixedSize = true;
				anchor.fixedPosition = false;
				anchor.applySize(ws);
			}
		picture.setAnchor(anchor);
		applyAnchorType(editAs, picture);
		
			String macro = XmlHelper.getAttribute(pictureNode, "macro");
			if (macro != null) {
				picture.macro = (macro);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		NodeList children = pictureNode.getChildNodes();
		int nodeCount = children.getLength();
		String openTag;
		for (int i = 0; i < nodeCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element drawingElement = (Element) children.item(i);
			openTag = drawingElement.getLocalName();
			if (openTag.equals("nvPicPr")) {
				readNonVisualProps(picture, drawingElement, drawingRels);
			}
			else if (openTag.equals("spPr")) {
				ShapeXmlCodec codec = new ShapeXmlCodec(this);
				Element shapegeom = XmlHelper.findChild(drawingElement, "xfrm");
				if(shapegeom != null) {
					codec.readTransform(picture, shapegeom);
				}
				Element popempatternGeom = XmlHelper.findChild(drawingElement, "prstGeom");
				if(popempatternGeom != null) {
					codec.readPresetGeometry(picture, popempatternGeom);
				}
			}
			else if (openTag.equals("blipFill")) {

				Element blip = XmlHelper.findChild(drawingElement, "blip");
				if (blip != null) {
					// The embed attribute is read in the relationships namespace; it names the
					// image part in drawingRels.
					blipRelId = XmlHelper.getAttributeNS(blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				}

				if (blipRelId != null) {
					Relationship relation = drawingRels.get(blipRelId);
					String rootDrawingPart = relation.getId();

						try {
							String drawingPath = OoxmlPartBase.resolvePartPath("xl/drawings/", rootDrawingPart);			
							InputStream is = drawing.outputPackage.getInputStream('/'+drawingPath);
							// available() is taken as the part's size, and the loop reads until
							// that many bytes arrive or the stream ends. Any exception here is
							// ignored, and the picture keeps the empty ImageData it got from
							// createShape.
							int size = is.available();
							byte[] imageBytes = new byte[size];
							int read = 0, offset = 0;
							while (offset < size && (read = is.read(imageBytes, offset, size - offset)) >= 0) {
								offset += read;
							}
							is.close();
							ImageData imageData = new ImageData(imageBytes);
							imageData.setPath(drawingPath);
							picture.setImage(imageData);
						} catch (Exception e) {
						}
				} else {
					// A blipFill with no embed id removes the picture from the sheet's drawing
					// container.
					ws.getDrawingContainer().remove(picture);
				}
				// An SVG blip extension has its relationship loaded, registered in
				// ws.drawingRelationships under its id, and its ext element kept as raw XML.
				// writeBlipFill writes that XML back inside a:blip.
				Element ext = XmlHelper.getElementPath(blip, "a:extLst", "a:ext", "asvg:svgBlip");
				if(ext != null) {
					String xfrmBlipRelId = XmlHelper.getAttributeNS(ext, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					Relationship relation = drawingRels.get(xfrmBlipRelId);
					this.context.loadRelationshipTarget("xl/worksheets", relation);
					if(ws.drawingRelationships == null) {
						ws.drawingRelationships = new Relationships();
					}
					ws.drawingRelationships.put(relation.getTarget(), relation);
					
					StringWriter stringWriter = new StringWriter();
					try {
						Transformer xf = TransformerFactory.newInstance().newTransformer();
						xf.transform(new DOMSource(ext), new StreamResult(stringWriter));
						
						String xmlstr = stringWriter.toString();
						int cutoff = xmlstr.indexOf("?>");
						String content = xmlstr.substring(cutoff + 2);
						picture.blipExtXml = content;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return picture;
	}
	
	void applyAnchorType(String anchorType, Shape picture) throws XlsException {
		if (anchorType == null)
			return;
		// A shape with no anchor format gets a new Alignment2, which is set on it at the end.
		Alignment2 format = (Alignment2) picture.getAnchorFormat();
		if (format == null)
			format = new Alignment2(null);
		ControlAnchor placement = (ControlAnchor) picture.getClientAnchor();
		// An unknown editAs value falls back to two-cell. A null value leaves the anchor format as
		// it is. A one-cell anchor keeps its size, an absolute one its place as well, which
		// getEditAs writes back.
		Alignment.Horizontal type = Alignment.MOVE_AND_SIZE;
		if (anchorType.equalsIgnoreCase("oneCell")) {
			type = Alignment.MOVE_ONLY;
			placement.fixedSize = true;
		}
		else if (anchorType.equalsIgnoreCase("twoCell")) {
			type = Alignment.MOVE_AND_SIZE;
		}
		else if (anchorType.equalsIgnoreCase("absolute")) {
			type = Alignment.FREE_FLOATING;
			placement.fixedSize = true;
			placement.fixedPosition = true;
		}
		format.setAlignment(type);
		picture.setAnchorFormat(format);
	}

	// shape subtypes recognized from the drawing XML
	private static int shapeRect = 0;
	private static int shapeEllipse = 1;
	private static int shapeLine = 2;
	private static int shapeTextBox = 3;
	/**
	 * 19 is also the subtype readShape gives any shape whose type is unknown.
	 */
	private static int shapeArc = 19;
	
	private int getShapeType(Element shapeNode) {
	
		//first, see if it is a textbox (shape node type)
		Element nvSpPr = XmlHelper.getElement(shapeNode, "xdr:nvSpPr");
		Element cNvSpPr;
		if (nvSpPr != null) {
			cNvSpPr = XmlHelper.getElement(nvSpPr, "xdr:cNvSpPr");
			if (cNvSpPr != null) {
				if (XmlHelper.hasAttribute(cNvSpPr, "txBox")) {
					String val = XmlHelper.getAttribute(cNvSpPr, "txBox");
					if (val.equalsIgnoreCase("1")) {
						return shapeTextBox;
					}
				}
			}
		}
		
		//second, read the shape type from the preset geometry
		Element spPr = XmlHelper.getElement(shapeNode, "xdr:spPr");
		
		if (spPr != null) {			
			Element prstGeom = XmlHelper.getElement(spPr, "a:prstGeom");
			if (prstGeom != null) {				
				if (XmlHelper.hasAttribute(prstGeom, "prst")) {					
					String prst = XmlHelper.getAttribute(prstGeom, "prst");
					if (prst.equalsIgnoreCase("line")) {						
						return shapeLine;
					}
					if (prst.equalsIgnoreCase("arc")) {						
						return shapeArc;
					}
					if (prst.equalsIgnoreCase("ellipse")) {						
						return shapeEllipse;
					}
					if (prst.equalsIgnoreCase("rect") || prst.equalsIgnoreCase("roundRect")) {                                               
						return shapeRect;
					}
				}
			}
		}		
		return -1;
	}
	/**
	 * Tries the cNvPr id under each kind of non-visual wrapper in turn, and the first one found
	 * wins. Example: a cxnSp has no nvSpPr, so the first lookup gives -1 and nvCxnSpPr supplies
	 * the id. It returns -1 when no wrapper has an id.
	 */
	private int getNonVisualId(Element shape) {
		int value;
		
		value = getCNvPrId(XmlHelper.findChild(shape, "nvSpPr"));
		if (value != -1) {
			return value;
		}
		value = getCNvPrId(XmlHelper.findChild(shape, "nvCxnSpPr"));
		if (value != -1) {
			return value;
		}
		value = getCNvPrId(XmlHelper.findChild(shape, "nvGraphicFramePr"));
		if (value != -1) {
			return value;
		}
		// picture object		
		value = getCNvPrId(XmlHelper.findChild(shape, "nvPicPr"));
		if (value != -1) {
			return value;
		}
		value = getCNvPrId(XmlHelper.findChild(shape, "nvGrpSpPr"));
		if (value != -1) {
			return value;
		}
		return value; 
	}
	/**
	 * Returns -1 for a null element, a missing cNvPr or an absent id attribute.
	 */
	private int getCNvPrId(Element drawingNode) {
		if (drawingNode != null) {
			Element value = XmlHelper.findChild(drawingNode, "cNvPr");
			if (value != null) {
				if (XmlHelper.hasAttribute(value, "id")) {
					return XmlHelper.getIntAttribute(value, "id");
				}
			}
		}
		return -1;
	}

	/**
	 * Gathers into the map the relationships referenced by picture blips and their SVG extensions,
	 * shape hyperlinks, a web extension reference in a Choice, and a Fallback picture's blip, and
	 * it recurses into nested groups. Each entry maps an id to the relationship drawingRels holds
	 * for it, so an id repeated anywhere just overwrites the same entry.
	 */
	private void collectImageRels(Workbook wb, Shape shape, Element shapeNode, Relationships drawingRels,
			HashMap<String, Relationship> vmlShapeWithHyperlinks) {
		NodeList pictures = XmlHelper.getElements(shapeNode, "xdr:pic");
		for(int i = 0; i < pictures.getLength(); i++) {
			Element p = (Element)pictures.item(i);
			
			Element bf = XmlHelper.getElement(p, "xdr:blipFill");
			if(bf != null) {
				Element blip = XmlHelper.getElement(bf, "a:blip");
				if(blip != null) {
					String emRelId = XmlHelper.getAttributeNS(blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					vmlShapeWithHyperlinks.put(emRelId, drawingRels.get(emRelId));
					Element ullExt = XmlHelper.getElementPath(blip, "a:extLst", "a:ext", "asvg:svgBlip");
					if(ullExt != null) {
						String userpRelId = XmlHelper.getAttributeNS(ullExt, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
						vmlShapeWithHyperlinks.put(userpRelId, drawingRels.get(userpRelId));
					}
				}
			}
		}
		NodeList grGraphic = XmlHelper.getElements(shapeNode, "xdr:grpSp");
		for(int i= 0; i< grGraphic.getLength(); i++) {
			Element grpP = (Element)grGraphic.item(i);
			collectImageRels(wb, shape, grpP, drawingRels, vmlShapeWithHyperlinks);
		}
		NodeList nskg = XmlHelper.getElements(shapeNode, "xdr:sp");
		for(int i = 0; i< nskg.getLength(); i++) {
			Element sp = (Element)nskg.item(i);
			Element nvsp = XmlHelper.getElement(sp, "xdr:nvSpPr" );
			if(nvsp != null) {
				Element csp = XmlHelper.getElement(nvsp, "xdr:cNvPr" );
				if(csp != null) {
					Element hlinkc = XmlHelper.getElement(csp, "a:hlinkClick");
					if(hlinkc != null) {
						String userpRelId = XmlHelper.getAttributeNS(hlinkc, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
						vmlShapeWithHyperlinks.put(userpRelId, drawingRels.get(userpRelId));
					}
				}
			}
		}
		Element choice2019 = XmlHelper.findChild(shapeNode, "Choice");
		if(choice2019 != null) {
			Element groupFra2019 = XmlHelper.findChild(choice2019, "graphicFrame");
			if(groupFra2019 != null) {
				Element graphic2019 = XmlHelper.findChild(groupFra2019, "graphic");
				if(graphic2019 != null) {
					Element groupData2019 = XmlHelper.findChild(graphic2019, "graphicData");
					if(groupData2019 != null) {
						Element webExt2019 = XmlHelper.findChild(groupData2019, "webextensionref");
						if(webExt2019 != null) {
							String userS2019 = XmlHelper.getAttribute(webExt2019, "r:id");
							vmlShapeWithHyperlinks.put(userS2019, drawingRels.get(userS2019));
						}
						
					}
				}
			}
		}
		Element fallBe = XmlHelper.findChild(shapeNode, "Fallback");
		if(fallBe != null) {
			Element ele = XmlHelper.findChild(fallBe, "pic");
			if(ele != null) {
				Element bFill = XmlHelper.findChild(ele, "blipFill");
				if(bFill != null) {
					Element blip = XmlHelper.findChild(bFill, "blip");
					if(blip != null) {
						String emRelId = XmlHelper.getAttributeNS(blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
						vmlShapeWithHyperlinks.put(emRelId, drawingRels.get(emRelId));
					}
				}
				
			}
		}
	}
	
	// root is xdr:grpSp
	private Shape readGroup(SheetDrawingWriter drawing, SheetImpl ws, ShapeGroup parent, Element groupNode, IntPoint extent, Relationships drawingRels) throws XlsException {

		// Every group starts with parsed true, gets the shared anchor and keeps its whole XML in
		// rawXml. Its children are then read into it. Child pictures and frames get the group's
		// extent and an empty editAs. Child shapes get a zero extent, so their size step is
		// skipped, and a null editAs.
		boolean isGroup = true;
		ShapeGroup group = (ShapeGroup) createShape(ws, parent, 4, -1, 0d, 0d, 1d, 1d);
		group.parsed = isGroup;
		
		// Placement uses the shared anchor fields, so the group and every shape read inside it
		// share one anchor object.
		applyOffsets(ws.getOwner(), anchor, offsets);
		if(extent.x != 0 && extent.y != 0) {
			final double twip = 1 / 635.0;
			anchor.width = (long) (extent.x * twip);
			anchor.height = (long) (extent.y * twip);
			anchor.fixedSize = true;
			anchor.fixedPosition = false;
			anchor.applySize(ws);
		}
		group.setAnchor(anchor);
		try {
			StringWriter stringWriter = new StringWriter();
			Transformer xf = TransformerFactory.newInstance().newTransformer();
			xf.transform(new DOMSource(groupNode), new StreamResult(stringWriter));
			String xmlstr = stringWriter.toString();
			int cutoff = xmlstr.indexOf("?>");
			String content = xmlstr.substring(cutoff + 2);
			// Kept so writeGroupShape can write the group back verbatim when it is marked
			// unparsed.
			group.rawXml = content;
		}catch(Exception e) {
			
		}
		NodeList children = groupNode.getChildNodes();
		int nodeCount = children.getLength();
		String openTag;
		for (int i = 0; i < nodeCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}

			Element drawingElement = (Element) children.item(i);
			openTag = drawingElement.getLocalName();

			if (openTag.equals("nvGrpSpPr")) {
				readNonVisualProps(group, drawingElement, drawingRels);
			}
			else if (openTag.equals("grpSpPr")) {
				Element shapegeom = XmlHelper.findChild(drawingElement, "xfrm");
				if(shapegeom != null) {
					ShapeXmlCodec codec = new ShapeXmlCodec(this);
					codec.readTransform(group, shapegeom);
				}
			}
			else if (openTag.equals("pic")) {
				TextShape picture = (TextShape) readPicture(drawing, group, drawingElement, drawingRels, extent, "", ws);
				picture.parsed = true;
			}
			else if (openTag.equals("grpSp")) {
				readGroup(drawing, ws, group, drawingElement, extent, drawingRels);
			}
			else if (openTag.equals("graphicFrame")) {
				TextRun textRun = (TextRun) readGraphicFrame(drawing, group, drawingElement, drawingRels, extent, "", ws, false);
				if (textRun == null) {
					// A frame without a chart marks the whole group unparsed. readAnchorContent
					// then collects its image relationships, and writeGroupShape writes its raw
					// XML instead of regenerating it.
					group.parsed = false;
				}
			}
			else if (openTag.equals("sp") || openTag.equals("cxnSp")) {
				Shape shape = readShape(ws, group, drawingRels, drawingElement, new IntPoint(), null, true);
			}
			else if(openTag.equals("AlternateContent")) {
				System.out.println("Grp - AlternateContent");
			}
		}
		return group;
	}

	/**
	 * Creates a class-1 shape with the detected subtype, where -1 becomes 19, places it and keeps
	 * its whole XML as rawXml. Rect, ellipse, line, text box and arc shapes have their properties
	 * parsed and parsed set true, so writeDrawing regenerates them. Any other shape keeps parsed
	 * as it is and gets its cNvPr id for raw write-back.
	 */
	private Shape readShape(SheetImpl ws, ShapeGroup group, Relationships drawingRels, Element shapeNode, IntPoint extent, String editAs, boolean inGroup) throws XlsException {

		int type = getShapeType(shapeNode);
		
		int subtype = type;
		if(type == -1){
			subtype = 19;
		}

		Shape shape = createShape(ws, group, 1, subtype, 0d, 0d, 1d, 1d);
		ThreadedCommentThread v = (ThreadedCommentThread) shape;
		
		applyOffsets(ws.getOwner(), anchor, offsets);
		if(extent.x != 0 && extent.y != 0) {
			final double twip = 1 / 635.0;
			anchor.width = (long) (extent.x * twip);
			anchor.height = (long) (extent.y * twip);
			anchor.fixedSize = true;
			anchor.fixedPosition = false;
			anchor.applySize(ws);
		}
		v.setAnchor(anchor);

		applyAnchorType(editAs, shape);
		
		StringWriter stringWriter = new StringWriter();
		try {
			Transformer xf = TransformerFactory.newInstance().newTransformer();
			xf.transform(new DOMSource(shapeNode), new StreamResult(stringWriter));
			
			String xmlstr = stringWriter.toString();
			int cutoff = xmlstr.indexOf("?>");
			String content = xmlstr.substring(cutoff + 2);
			v.rawXml = content;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// read graphics properties
		if (type == shapeRect
				|| type == shapeEllipse
				|| type == shapeLine
				|| type == shapeTextBox
				|| type == shapeArc) {
			readShapeProps(shape, shapeNode, drawingRels);
			shape.parsed = true;
		}
		else {
			// The id is needed because raw write-back keeps the element's own id, while writeCNvPr
			// would write getShapeId.
			if((shape.parsed == null || shape.parsed.equals(false))) {
				int cNvPrId = getNonVisualId(shapeNode);
				shape.setShapeId(cNvPrId);
			}
		}
		return shape;
	}
	/**
	 * macro and textlink come from the shape element's attributes. The style child is kept only as
	 * raw XML, which writeSpShape writes back unchanged.
	 */
	private void readShapeProps(Shape shape, Element shapeNode, Relationships drawingRels) {
		String macro = XmlHelper.getAttribute(shapeNode, "macro");
		if (macro != null) {
			shape.macro = (macro);
		}
		String linkedCell = XmlHelper.getAttribute(shapeNode, "textlink");
		if (linkedCell != null) {
			shape.textLink = (linkedCell);
		}

		NodeList children = shapeNode.getChildNodes();
		int nodeCount = children.getLength();
		String openTag;
		for (int i = 0; i < nodeCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element drawingElement = (Element) children.item(i);
			openTag = drawingElement.getLocalName();

			if (openTag.equals("nvSpPr") || openTag.equals("nvCxnSpPr")) {
				readNonVisualProps(shape, drawingElement, drawingRels);
			}
			else if (openTag.equals("spPr")) {
				readSpPr(shape, drawingElement);
			}
			else if (openTag.equals("txBody")) {
				readTextBody(shape, drawingElement);
			}
			else if (openTag.equals("style")) {
				StringWriter stringWriter = new StringWriter();
				try {
					Transformer xf = TransformerFactory.newInstance().newTransformer();
					xf.transform(new DOMSource(drawingElement), new StreamResult(stringWriter));
					
					String xmlstr = stringWriter.toString();
					int cutoff = xmlstr.indexOf("?>");
					String content = xmlstr.substring(cutoff + 2);
					shape.styleXml = (content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * The text frame is created first, and its body receives the parsed paragraphs and runs.
	 */
	private void readTextBody(Shape shape, Element txBody) {
		shape.createTextFrame();
		// read body, paragraph and run props
		WrapLayout paragraph = shape.textFrame.getBody();
		TextBodyParser parser = new TextBodyParser(workbook,  context);
		parser.parseTextBody(paragraph, txBody, null);
	}

	/**
	 * cNvGrpSpPr and cNvCxnSpPr go to the same reader as cNvSpPr.
	 */
	private void readNonVisualProps(Shape shape, Element parent, Relationships drawingRels) {
		NodeList children = parent.getChildNodes();
		int nodeCount = children.getLength();
		String openTag;
		for (int i = 0; i < nodeCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}

			Element drawingElement = (Element) children.item(i);
			openTag = drawingElement.getLocalName();

			if (openTag.equals("cNvPr")) {
				readCNvPr(shape, drawingElement, drawingRels);
			}
			else if (openTag.equals("cNvSpPr")) {
				readCNvSpPr(shape, drawingElement);
			}
			else if (openTag.equals("cNvGrpSpPr")) {
				readCNvSpPr(shape, drawingElement);
			}
			else if (openTag.equals("cNvCxnSpPr")) {
				readCNvSpPr(shape, drawingElement);
			}
			else if (openTag.equals("cNvPicPr")) {
				readCNvPicPr(shape, drawingElement);
			}
			else if (openTag.equals("cNvGraphicFramePr")) {
				readCNvGraphicFramePr(shape, drawingElement);
			}
		}
	}
	
	private void readCNvPr(Shape shape, Element cNvPr, Relationships drawingRels) {
		// read object properties, from cNvPr
		Shape.ShapeFormat shapeFormat = shape.getFormat();

		if (XmlHelper.hasAttribute(cNvPr, "id")) {
			shapeFormat.setId(XmlHelper.getIntAttribute(cNvPr, "id"));
		}

		if (XmlHelper.hasAttribute(cNvPr, "name")) {
			shapeFormat.setName(XmlHelper.getAttribute(cNvPr, "name"));
		}
		if (XmlHelper.hasAttribute(cNvPr, "hidden")) {
			shape.hidden = (XmlHelper.getBooleanAttribute(cNvPr, "hidden"));
		}
		if (XmlHelper.hasAttribute(cNvPr, "descr")) {
			shape.description = (XmlHelper.getAttribute(cNvPr, "descr"));
		}

		Element hlinkClick = XmlHelper.getElement(cNvPr, "a:hlinkClick");
		if (hlinkClick != null) {
			String linkRelId = XmlHelper.getAttributeNS(hlinkClick, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			String tooltip = XmlHelper.getAttribute(hlinkClick, "tooltip");
			
			// The relationship's getId holds the link target, which becomes the address.
			Relationship rel = drawingRels.get(linkRelId);
			String address = rel.getId();
			int type;

			// link types: 0 local, 1 web or mail, 3 file, 4 other path
			if (address.startsWith("#")) {
				address = address.substring(1);
				type = 0;
			}
			else if (address.startsWith("file:///")) {
				String localAddress = address.substring("file:///".length());
				if (!localAddress.startsWith("..") && localAddress.contains(":\\")) {
					address = localAddress;
				}
				type = 3;
			}
			else if (address.startsWith("mailto:") || (address.indexOf("://") >= 0)) {
				type = 1;
			}
			else {
				type = 4;
			}
			 shape.hyperlink = address; // address
			 shape.hyperlinkType = type;
			 shape.hyperlinkTooltip =  tooltip; // tooltip
		}
	}

	private void readCNvSpPr(Shape shape, Element cNvSpPr) {

	}
	
	/**
	 * Only the attributes present change the picture format; an extLst child is kept as raw XML,
	 * which writeCNvPicPr writes back.
	 */
	private void readCNvPicPr(Shape shape, Element cNvPicPr) {
		TextShape picture = (TextShape) shape;
		TextShape.PictureFormat format = picture.getPictureFormat();
	
	
		if (XmlHelper.hasAttribute(cNvPicPr, "preferRelativeResize")) {
			format.setPreferRelativeResize(XmlHelper.getBooleanAttribute(cNvPicPr, "preferRelativeResize"));
		}
		Element picLocks = XmlHelper.findChild(cNvPicPr, "picLocks");
	
		if (picLocks != null && XmlHelper.hasAttribute(picLocks, "noChangeAspect")) {
			format.setNoChangeAspect(XmlHelper.getBooleanAttribute(picLocks, "noChangeAspect"));
		}
		Element extLst = XmlHelper.findChild(cNvPicPr, "extLst");
		if(extLst != null) {
			StringWriter stringWriter = new StringWriter();
			try {
				Transformer xf = TransformerFactory.newInstance().newTransformer();
				xf.transform(new DOMSource(extLst), new StreamResult(stringWriter));
				
				String xmlstr = stringWriter.toString();
				int cutoff = xmlstr.indexOf("?>");
				String content = xmlstr.substring(cutoff + 2);
				picture.extLstXml=content;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only chart frames, which are TextRun shapes, take the noGrp lock; for any other shape this
	 * does nothing.
	 */
	private void readCNvGraphicFramePr(Shape shape, Element cNvGraphicFramePr) {
		if (shape instanceof TextRun) {
			TextRun ch = (TextRun) shape;
			Element graphicFrameLocks = XmlHelper.findChild(cNvGraphicFramePr, "graphicFrameLocks");
			if (graphicFrameLocks != null && XmlHelper.hasAttribute(graphicFrameLocks, "noGrp")) {
				ch.noGrouping = (XmlHelper.getBooleanAttribute(graphicFrameLocks, "noGrp"));

			}
		}
	}
	
	/**
	 * The raw spPr is kept and also parsed by ShapeXmlCodec. writeSpPr writes the raw copy
	 * whenever one exists, so the parsed values are not what gets written for such shapes.
	 */
	private void readSpPr(Shape shape, Element spPr) {
		StringWriter stringWriter = new StringWriter();
		try {
			Transformer xf = TransformerFactory.newInstance().newTransformer();
			xf.transform(new DOMSource(spPr), new StreamResult(stringWriter));
			
			String xmlstr = stringWriter.toString();
			int cutoff = xmlstr.indexOf("?>");
			String content = xmlstr.substring(cutoff + 2);
			shape.spPrXml=content;
		} catch (Exception e) {
			e.printStackTrace();
		}
		ShapeXmlCodec codec = new ShapeXmlCodec(this);
		codec.readShapeProperties(shape, spPr);
	}

	/**
	 * Reads a colour and copies its alpha modifier onto the shape format as a fraction: alpha
	 * 50000 gives 0.5. An alpha of 0, or none, leaves the format's alpha as it was. The colour
	 * itself is returned to the caller.
	 */
	public TransformedColor readTransform(Shape shape, Element drawingElement){
		Shape.ShapeFormat shapeFormat = shape.getFormat();
		ColorReader reader = new ColorReader ();
		TransformedColor transformedColor = reader.read (drawingElement, context, workbook);
	
		if(transformedColor.modifiers.containsKey(ColorTransform.alpha ) == true){
			int alpha = (Integer) transformedColor.modifiers.get(ColorTransform.alpha);
			if(alpha != 0){
				shapeFormat.setAlpha(alpha/100000.0);
			}
		}		
		return transformedColor;
	}
	
	/**
	 * Writes the drawing in two passes. The first copies each shape's relationships into
	 * drawing.relationships under their ids, skipping shapeType 4 threads and check boxes. The
	 * second writes each shape that is not deleted. The finished part is stored under
	 * context.currentDrawingName, and then the buffered charts are flushed.
	 */
	public void writeDrawing(PackageStore pstore, SheetDrawingWriter drawing, SheetImpl ws) throws IOException, XlsException {
		
		String drawingRef = context.currentDrawingName();
		StringWriter stringWriter = new StringWriter();
		XmlWriter writer = new XmlWriter(stringWriter);
		
		writer.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		writer.startElement("xdr:wsDr");
		writer.writeAttribute("xmlns:xdr",
				"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
		writer.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		writer.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		int shapeCount = ws.getDrawingContainer().size();
		for (int i = 0; i < shapeCount; i++) {
			Shape shape = ws.getDrawingContainer().get(i);
			// The first pass does not test isDeleted, so a deleted shape's relationships are still
			// copied.
			if(shape instanceof ThreadedCommentThread && (((ThreadedCommentThread)shape).shapeType == 4 )){
				continue;
			}
			if(shape instanceof CheckBoxObject){
				continue;
			}
			// copy the shape's relationships into the drawing relationships
			Relationships reles = shape.relationships;
			if(reles != null && reles.size() > 0){
				Iterator<String> relIt = reles.keys();
				while(relIt.hasNext()){
					Relationship rel = reles.get(relIt.next());
					drawing.relationships.put(rel.getTarget(), new Relationship(rel));
				}
			}
		}
		
		for (int i = 0; i < shapeCount; i++) {
			Shape shape = ws.getDrawingContainer().get(i);
			if (shape.isDeleted() == true) {
				continue;
			}
			if (shape instanceof ThreadedCommentThread) {
				if (((ThreadedCommentThread)shape).shapeType == 4) {
					continue;
				}
				ThreadedCommentThread v = (ThreadedCommentThread) shape;
				short shapetype = v.shapeType;
				String content = v.rawXml;
				Boolean isPlainShape = v.parsed;

				// A parsed thread is regenerated. An unparsed one with raw XML is written verbatim
				// unless the workbook asks for regeneration. Otherwise rect, ellipse, line and
				// text box are regenerated, and any other thread, such as an arc with no raw XML,
				// is not written.
				if(isPlainShape != null && isPlainShape.equals(true)) {
					writeShapeAnchor(shape, writer, drawing);
				}
				else if (content != null && workbook.regenerateDrawings == false) {
					writeAnchorWithContent(shape, writer, content);
				}else if(shapetype == shapeRect || shapetype == shapeEllipse || shapetype == shapeLine|| shapetype == shapeTextBox){
					writeShapeAnchor(shape, writer, drawing);
				}
			} else if (shape instanceof ShapeGroup) {
				writeGroupAnchor(((ShapeGroup) shape), writer, drawing);
				
			} else if (shape instanceof TextShape) {
				writePictureAnchor((TextShape) shape, writer, drawing);
				
			} else if (shape instanceof TextRun) {
				writeChartAnchor((TextRun) shape, writer, drawing);
				
			}
		}
		writer.endElement();
		// The part is written before flushCharts, whose chart parts are reached through the
		// relationships this drawing's writers added.
		OutputStream os = pstore.createPart(drawingRef, "application/vnd.openxmlformats-officedocument.drawing+xml");
		
		os.write(stringWriter.toString().getBytes("UTF-8"));		
		flushCharts(drawing);
	}

	/**
	 * Wraps the anchor in mc:AlternateContent only when the flag, the Requires prefix and the
	 * namespace were all set at read time. The Choice repeats that prefix and namespace, and the
	 * Fallback is written empty.
	 */
	private void writeGroupAnchor(ShapeGroup group, XmlWriter writer, SheetDrawingWriter drawing) throws IOException, XlsException { 
		Boolean isAlternate = group.alternateContent;
		String aPrefix = group.requiresPrefix;
		String aUri = group.requiresNamespace;

		boolean hasAlternateContent = isAlternate != null && aPrefix != null && aUri != null;
		
		if(hasAlternateContent == true) {
			writer.openElement("mc:AlternateContent");
			writer.writeQualifiedAttribute("xmlns", "mc", null, "http://schemas.openxmlformats.org/markup-compatibility/2006");
			writer.openElement("mc:Choice");
			if(aPrefix != null) {
				writer.writeRawAttribute("Requires", aPrefix);
			}
			if(aUri != null) {
				writer.writeRawAttribute("xmlns:" + aPrefix, aUri);
			}
		}
		writer.startElement("xdr:twoCellAnchor");

		String editAs = getEditAs(group);

		writer.writeStringAttributeIfChanged("editAs", editAs, "twoCell");
		writeAnchorPosition(group, writer);
		writeGroupShape(group, writer, drawing);
		writeClientData(group, writer);
		writer.endElement(); // twoCellAnchor
		
		if(hasAlternateContent == true) {
			writer.closeElement();
			writer.openElement("mc:Fallback");
			writer.closeElement();
			writer.closeElement();
		}
	}

	/**
	 * A group whose parsed is not true, such as one holding a frame without a chart, is written as
	 * its stored raw XML when it has any. Otherwise its non-visual and group properties are
	 * regenerated, and then each child is written, excluding deleted ones and shapeType 4 threads.
	 */
	private void writeGroupShape(ShapeGroup group, XmlWriter writer, SheetDrawingWriter drawing) throws IOException, XlsException {
		
		boolean isTopGroup = false;
		String exxml = group.rawXml;
		
		if(group.parsed != null && group.parsed.equals(true)) {
			isTopGroup = true;
		}
		
		if(isTopGroup == false && exxml != null) {
			writer.writeRaw(exxml);
			return;
		}
		int childCount = group.getShapeCount();
		
		writer.startElement("xdr:grpSp");

		
		writeNvGrpSpPr(group, writer, drawing);
		writeGrpSpPr(group, writer);
		
		for (int i = 0; i < childCount; i++) {
			Shape shape = group.getShape(i);
			if (shape.isDeleted()) {
				continue;
			}
			// Threads follow the same three-way choice as in writeDrawing, but without an anchor,
			// since a group's children share the group's anchor.
			if (shape instanceof ThreadedCommentThread) {
				if (((ThreadedCommentThread)shape).shapeType == 4) {
					continue;
				}
				ThreadedCommentThread v = (ThreadedCommentThread) shape;
				short shapetype = v.shapeType;
				String content = v.rawXml;
				Boolean isPlainShape = v.parsed;

				if(isPlainShape != null && isPlainShape.equals(true)) {
					writeSpShape(shape, writer, drawing);
				}
				else if (content != null && workbook.regenerateDrawings == false) {
					writer.writeRaw(content);
				}else if(shapetype == shapeRect || shapetype == shapeEllipse ||shapetype == shapeLine|| shapetype == shapeTextBox){
					writeSpShape(shape, writer, drawing);
				}
			}
			if (shape instanceof ShapeGroup) {
				writeGroupShape((ShapeGroup) shape, writer, drawing);
				
			} else if (shape instanceof TextShape) {
				writePicture(((TextShape) shape), writer, drawing);
				
			} else if (shape instanceof TextRun) {
				// Each chart in a group gets its own chart part and relationship id, written
				// through the same path as top-level charts.
				String chartId = writeChart(drawing, ((TextRun) shape));
				writeGraphicFrame(writer, ((TextRun) shape), chartId, drawing);
			}
		}
		
		writer.endElement();  // grpSp
	}

	/**
	 * Regenerates a shape inside its own twoCellAnchor, with editAs taken from the anchor's fixed
	 * flags.
	 */
	private void writeShapeAnchor(Shape shape, XmlWriter writer, SheetDrawingWriter drawing)  {
		writer.startElement("xdr:twoCellAnchor");

		String editAs = getEditAs(shape);

		writer.writeStringAttributeIfChanged("editAs", editAs, "twoCell");

		writeAnchorPosition(shape, writer);

		writeSpShape(shape, writer, drawing);
		writeClientData(shape, writer);
		writer.endElement();  // twoCellAnchor
	}

	/**
	 * macro and textlink are always written, as empty strings when unset. The text body is written
	 * only when the shape has text.
	 */
	private void writeSpShape(Shape shape, XmlWriter writer, SheetDrawingWriter drawing){
		writer.startElement("xdr:sp");
		writer.writeAttribute("macro",(shape.macro != null) ? shape.macro : "");
		writer.writeAttribute("textlink", (shape.textLink != null) ? shape.textLink : "");
		writeNvSpPr(shape, writer, drawing);

		writeSpPr(shape, writer);
		
		if(shape.styleXml != null) {
			writer.writeContent(shape.styleXml, true);
		}
		if(shape.hasText()) {
			writeTextBody(shape, writer);
		}
		writer.endElement();  // sp
	}

	/**
	 * The raw XML is the shape element read at load time; only the anchor and client data around
	 * it are regenerated.
	 */
	private void writeAnchorWithContent(Shape shape, XmlWriter writer, String content) {
		writer.startElement("xdr:twoCellAnchor");

		String editAs = getEditAs(shape);
		writer.writeStringAttributeIfChanged("editAs", editAs, "twoCell");

		writeAnchorPosition(shape, writer);
		writer.writeRaw(content);
		writeClientData(shape, writer);
		writer.endElement();  // twoCellAnchor
	}

	/**
	 * Maps the anchor flags to editAs: fixedPosition and fixedSize give absolute, fixedSize alone
	 * gives oneCell, and anything else or a missing anchor gives twoCell. This is the reverse of
	 * applyAnchorType's flag settings.
	 */
	private String getEditAs(Shape shape) {
		ControlAnchor fieldAnchor = (ControlAnchor)shape.getClientAnchor();
		String editAs = "twoCell";

		if (fieldAnchor != null){
			
			if (fieldAnchor.fixedPosition && fieldAnchor.fixedSize){
				editAs = "absolute";
			}
			else if (!fieldAnchor.fixedPosition && fieldAnchor.fixedSize){
				editAs = "oneCell";
			}
		}
		return editAs;
	}
	
	private void writePictureAnchor(TextShape picture, XmlWriter writer, SheetDrawingWriter drawing) {
		
		writer.startElement("xdr:twoCellAnchor");

		String editAs = getEditAs(picture);

		writer.writeStringAttributeIfChanged("editAs", editAs, "twoCell");

		writeAnchorPosition(picture, writer);

		writePicture(picture, writer, drawing);
		
		writeClientData(picture, writer);

		writer.endElement(); // twoCellAnchor
	}
	
	private void writePicture(TextShape picture, XmlWriter writer, SheetDrawingWriter drawing) {
		String picupRelId = getPictureRelId(drawing, picture);
		writePic(picture, writer, picupRelId, drawing);
	}
	
	/**
	 * The image target path comes from context.getSheetName for the image's index. An existing
	 * relationship with that target is reused, so pictures that share an image share one
	 * relationship; otherwise a new image relationship is added under the next id.
	 */
	private String getPictureRelId(SheetDrawingWriter drawing, TextShape picture) {
		ImageData imageData = picture.getImage();
		Relationships drawingRels = drawing.relationships;
		
		String targetPath = "/" + context.getSheetName(imageData.imageIndex);
		String picRelId = drawingRels.getIdForTarget(targetPath);
		if (picRelId == null) {
			picRelId = drawingRels.nextId();
			drawingRels.put(picRelId, new Relationship(targetPath, 
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"));
		}
		return picRelId;
	}
	
	/**
	 * Stored offsets on the anchor are written as they are. Without them, the offsets are computed
	 * from the shape's bounds against the sheet, as in the worked example in computeOffsets.
	 */
	protected void writeAnchorPosition(Shape stampObject, XmlWriter writer) {
		// xdr:from row, colOff, rowOff, to col, colOff, rowOff

		ControlAnchor fieldAnchor = (ControlAnchor)stampObject.getAnchor();
	
		// calculate offset
		IntRect offsets = new IntRect();
		if (fieldAnchor.offsets != null){
			offsets = fieldAnchor.offsets;
		}
		else {
			computeOffsets(stampObject.parent.getSheet(), fieldAnchor, offsets);
		}
		writeFromMarker(fieldAnchor, offsets, writer);
		writeToMarker(fieldAnchor, offsets, writer);
	}

	/**
	 * Writes the first column and row with the left and top offsets.
	 */
	private void writeFromMarker(ControlAnchor picAnchor, IntRect offset, XmlWriter writer) {
		writer.startElement("xdr:from");
		writer.writeElement(
				"xdr:col", String.valueOf(picAnchor.getFirstColumn()));
		writer.writeElement(
				"xdr:colOff", String.valueOf(offset.left));
		writer.writeElement(
				"xdr:row", String.valueOf(picAnchor.getFirstRow()));
		writer.writeElement(
				"xdr:rowOff", String.valueOf(offset.top));
		writer.endElement();
	}
	/**
	 * Writes the last column and row with the right and bottom offsets.
	 */
	private void writeToMarker(ControlAnchor picAnchor, IntRect offset, XmlWriter writer) {
		writer.startElement("xdr:to");
		writer.writeElement(
				"xdr:col", String.valueOf(picAnchor.getLastColumn()));
		
		writer.writeElement(
				"xdr:colOff", String.valueOf(offset.right));
		writer.writeElement(
				"xdr:row", String.valueOf(picAnchor.getLastRow()));
		writer.writeElement(
				"xdr:rowOff", String.valueOf(offset.bottom));
		writer.endElement();
	}
	
	private void writeNvSpPr(Shape shape, XmlWriter writer, SheetDrawingWriter drawing) {
		writer.startElement("xdr:nvSpPr");
		writeCNvPr(shape, writer, drawing);
		writeCNvSpPr(shape, writer);
		writer.endElement();
	}

	private void writeNvGrpSpPr(Shape shape, XmlWriter writer, SheetDrawingWriter drawing) {
		writer.startElement("xdr:nvGrpSpPr");
		writeCNvPr(shape, writer, drawing);
		writeCNvGrpSpPr(shape, writer);
		writer.endElement();
	}
	
	private void writeNvPicPr(Shape shape, XmlWriter writer, SheetDrawingWriter drawing) {
		writer.startElement("xdr:nvPicPr");
		writeCNvPr(shape, writer, drawing);
		writeCNvPicPr(shape, writer);
		writer.endElement();
	}
	
	private void writeCNvPr(Shape shape, XmlWriter writer, SheetDrawingWriter drawing) {
		writer.startElement("xdr:cNvPr");
		writer.writeIntAttribute("id", shape.getShapeId());
		writer.writeAttribute("name", RichTextWriter.escapeXml(shape.getName()));
		if (shape.hidden != null&& shape.hidden) {
			writer.writeAttribute("hidden", "1");
		}

		if (shape.description != null &&(shape.description.length() > 0)) {
			writer.writeAttribute(
					"descr", RichTextWriter.escapeXml(shape.description));
		}
	
		String address = shape.hyperlink;
		if (address != null && address.length() > 0) {
			String scrnTip = shape.hyperlinkTooltip;
			int type = shape.hyperlinkType;
			String url = address;

			if (type == 3|| type == 4) {
				if(!url.startsWith("..") && url.contains(":\\")){
					url = "file:///" + url;
				}
			}
			else if (type == 5) {
				url = "file:///" + url;
			}
			if(url != null){
				url = url.replaceAll(" ", "%20");
			}
			boolean isExternal = (type != 0);
			if(!isExternal){
				if(!url.startsWith("#")){
					url = "#"+url;
				}
			}
			Relationship rel = new Relationship(url, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", isExternal);
			String linkRelId = drawing.relationships.add(rel);
			writer
					.startElement("a:hlinkClick");
			writer
					.writeAttribute(
							"xmlns:r",
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			writer
					.writeAttribute("r:id", linkRelId);
			if (scrnTip != null) {
				writer
						.writeAttribute("tooltip", scrnTip);
			}
			writer.endElement();
		}
		writer.endElement();
	}

	/**
	 * shapeType 3 is the text box subtype that getShapeType reads back from txBox="1".
	 */
	private void writeCNvSpPr(Shape shape, XmlWriter writer) {
		writer.startElement("xdr:cNvSpPr");
		if(shape.shapeType == 3) {
			writer.writeAttribute("txBox", "1");
		}
		writer.endElement();
	}

	private void writeCNvGrpSpPr(Shape shape, XmlWriter writer) {
		writer.startElement("xdr:cNvGrpSpPr");
		writer.endElement();
	}
	/**
	 * preferRelativeResize is written only when false, and noChangeAspect only when true; the kept
	 * extLst is appended inside the element.
	 */
	private void writeCNvPicPr(Shape shape, XmlWriter writer) {
		TextShape picture = (TextShape) shape;
		TextShape.PictureFormat format = picture.getPictureFormat();
		boolean preferRelativeResize = format.isPreferRelativeResize();
		boolean noChangeAspect = format.isNoChangeAspect();

		writer.startElement("xdr:cNvPicPr");
		if (!preferRelativeResize) {
			writer.writeBooleanAttribute("preferRelativeResize", false);
		}
		if(noChangeAspect) {
			writer.startElement("a:picLocks");
			writer.writeBooleanAttribute("noChangeAspect", true);
			writer.endElement();
		}
		if(picture.extLstXml != null) {
			writer.writeContent(picture.extLstXml, true);
		}
		writer.endElement();
	}
	/**
	 * The raw spPr from reading takes precedence; only shapes without one get properties generated
	 * by ShapeXmlCodec.
	 */
	private void writeSpPr(Shape shape, XmlWriter writer) {
		if(shape.spPrXml != null) {
			writer.writeRaw(shape.spPrXml);
			return;
		}
		ShapeXmlCodec codec = new ShapeXmlCodec(this);
		
		writer.startElement("xdr:spPr");
		codec.writeShapeProperties(shape, writer);
		writer.endElement();  // spPr
	}
	private void writeGrpSpPr(Shape shape, XmlWriter writer) {
		ShapeXmlCodec codec = new ShapeXmlCodec(this);
		writer.startElement("xdr:grpSpPr");
		codec.writeTransform(shape, writer);
		writer.endElement();  // grpSpPr
	}
	/**
	 * Pictures always get a regenerated spPr holding just the transform and the preset geometry.
	 */
	private void writeSpPrWithGeom(Shape shape, XmlWriter writer) {
		ShapeXmlCodec codec = new ShapeXmlCodec (this);		
		writer.startElement("xdr:spPr");
		codec.writeTransform(shape, writer);
		codec.writePresetGeometry(shape, writer);
		writer.endElement();  // spPr
	}
	private void writeTextBody(Shape shape, XmlWriter writer)  {
		WrapLayout runFormat = shape.textFrame.getBody();
		new DrawingTextWriter(workbook, this).writeTextBody(runFormat, writer);
	}
	
	private void writeClientData(Shape shape, XmlWriter writer) {
		writer.startElement("xdr:clientData");
		writer.endElement();
	}

	/**
	 * macro and textlink are written only when non-empty, unlike writeSpShape, which always writes
	 * them.
	 */
	private void writePic(TextShape picture, XmlWriter writer, String relId, SheetDrawingWriter drawing) {

		String macro = picture.macro;
		String linkedCell = picture.textLink;
		writer.startElement("xdr:pic");

		if (macro != null && macro.length() > 0) {
			writer.writeAttribute("macro", macro);
		}
		if (linkedCell != null && linkedCell.length() > 0) {
			writer.writeAttribute("textlink", linkedCell);
		}
		writeNvPicPr(picture, writer, drawing);
		writeBlipFill(picture, writer, relId);
		
		writeSpPrWithGeom(picture, writer);
		
		writer.endElement();
	}

	/**
	 * The embed id points at the relationship from getPictureRelId. The image is always written
	 * with a stretch and fillRect fill.
	 */
	private void writeBlipFill(TextShape picture, XmlWriter writer,String picRelId) {

		String extLstContent = picture.blipExtXml;
		
		writer.startElement("xdr:blipFill");
		writer.startElement("a:blip");
		writer.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		writer.writeAttribute("r:embed", picRelId);
		
		if(extLstContent != null){
			writer.writeContent(extLstContent, true);
		}
		
		writer.endElement();
		writer.startElement("a:stretch");
		writer.startElement("a:fillRect");
		writer.endElement();
		writer.endElement();
		writer.endElement();
	}

	/**
	 * The chart part is produced by writeChart before the graphic frame, because the frame needs
	 * the relationship id that writeChart returns.
	 */
	private void writeChartAnchor(TextRun chart, XmlWriter writer, SheetDrawingWriter drawing) throws IOException, XlsException {
		writer.startElement("xdr:twoCellAnchor");
		
		String editAs = getEditAs(chart);
		writer.writeStringAttributeIfChanged("editAs", editAs, "twoCell");

		writeAnchorPosition(((Shape)chart), writer);
		String chartId = writeChart(drawing, chart);

		writeGraphicFrame(writer, chart, chartId, drawing);
		writeClientData(chart, writer);

		writer.endElement(); // twoCellAnchor
	}

	/**
	 * A chart sheet's drawing holds a single absolute anchor for the sheet's chart. It goes to the
	 * same part name and content type as a worksheet drawing, and is followed by flushCharts.
	 */
	public void writeChartsheetDrawing(PackageStore pstore, SheetDrawingWriter drawing, 
			SheetImpl ws) throws IOException, XlsException {
		
		StringWriter stringWriter = new StringWriter();
		XmlWriter writer = new XmlWriter(stringWriter);
		writer.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		writer.startElement("xdr:wsDr");
		writer.writeAttribute("xmlns:xdr",
				"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
		writer.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		TextRun chartObj = ws.getChartSheetChart();
		writeAbsoluteAnchor(writer, chartObj, drawing);
	
		writer.endElement();

		OutputStream os = pstore.createPart(context.currentDrawingName(),	"application/vnd.openxmlformats-officedocument.drawing+xml");
		os.write(stringWriter.toString().getBytes("UTF-8"));
	
		flushCharts(drawing);
	}


	/**
	 * Position and extent are written as fixed values, whatever the chart's own bounds.
	 */
	public void writeAbsoluteAnchor(XmlWriter writer, TextRun chart, SheetDrawingWriter drawing) throws IOException, XlsException {
		writer.startElement("xdr:absoluteAnchor");
		writer.startElement("xdr:pos");
		writer.writeAttribute("x", "0");
		writer.writeAttribute("y", "0");
		writer.endElement();
		writer.startElement("xdr:ext");
		writer.writeAttribute("cx", "8670192");
		writer.writeAttribute("cy", "6293013");
		writer.endElement();
		// add rel id
		String chartId = writeChart(drawing, chart);

		writeGraphicFrame(writer, chart, chartId, drawing);
		writeClientData(chart, writer);
		writer.endElement(); // absoluteAnchor
	}

	
	/**
	 * A chartex chart is wrapped in mc:AlternateContent whose Choice requires the cx1 namespace.
	 * Its Fallback holds the placeholder shape from writeChartNotAvailable. An ordinary chart is
	 * written as a bare graphicFrame.
	 */
	private void writeGraphicFrame(XmlWriter writer, TextRun chart,
			String chartId, SheetDrawingWriter drawing) {
		boolean isChartEx = (chart.chartExXml != null);
		if(isChartEx == true ) {
			writer.openElement("mc:AlternateContent");
			writer.writeQualifiedAttribute("xmlns", "mc", null, "http://schemas.openxmlformats.org/markup-compatibility/2006");
			writer.openElement("mc:Choice");
			writer.writeQualifiedAttribute("xmlns","cx1", null, "http://schemas.microsoft.com/office/drawing/2015/9/8/chartex");
			writer.writeAttribute("Requires", "cx1");
		}
		writer.startElement("xdr:graphicFrame");
		writer.writeAttribute("macro", "");
		writer.startElement("xdr:nvGraphicFramePr");
		writeCNvPr(chart, writer, drawing);
		writer.startElement("xdr:cNvGraphicFramePr");
		writer.startElement("a:graphicFrameLocks");
		if (chart.noGrouping != null&& chart.noGrouping){
			writer.writeAttribute("noGrp", "1");
		}
		writer.endElement();
		writer.endElement();
		writer.endElement();
		writeXfrm(chart, writer);
		writeGraphic(writer, chart, chartId, isChartEx);
		writer.endElement(); // graphicFrame
		if(isChartEx == true ) {
			writer.closeElement();
			writer.openElement("mc:Fallback");
			writeChartNotAvailable(writer, false);
			writer.closeElement();
			writer.closeElement();
		}
	}

	/**
	 * Writes the frame's bounds as the transform, or zeros when the frame has no bounds.
	 */
	private void writeXfrm(TextRun chart, XmlWriter writer) {

		int offx = 0;
		int offy = 0;
		int extx = 0;
		int exty = 0;
		
		Box rect = chart.getFrame().getBounds();
		
		if(rect != null){
			 offx = rect.originX;
			 offy = rect.originY;
			 extx = rect.width;
			 exty = rect.height;
		}
		
		writer.startElement("xdr:xfrm");
		writer.startElement("a:off");
		writer.writeAttribute("x", String.valueOf(offx));
		writer.writeAttribute("y", String.valueOf(offy));		
		writer.endElement();  // off
		writer.startElement("a:ext");
		writer.writeAttribute("cx", String.valueOf(extx));
		writer.writeAttribute("cy", String.valueOf(exty));
		writer.endElement();
		writer.endElement();  // xfrm
	}

	/**
	 * Chartex graphics use the cx prefix and the chartex namespace URI; all others use c and the
	 * DrawingML chart URI.
	 */
	private void writeGraphic(XmlWriter writer, TextRun chart, String chartId, boolean isChartEx) {

		writer.startElement("a:graphic");
		writer.startElement("a:graphicData");
		String uri = "http://schemas.openxmlformats.org/drawingml/2006/chart";
		String prefix = "c";
		if(isChartEx == true) {
			uri = "http://schemas.microsoft.com/office/drawing/2014/chartex";
			prefix = "cx";
		}
		writer
				.writeAttribute(
						"uri",
						uri);
		writer.startElement(prefix + ":chart");
		writer
				.writeAttribute(
						"xmlns:"+ prefix,
						uri);
		writer
				.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		writer.writeAttribute("r:id", chartId);

		writer.endElement();  // chart
		writer.endElement();  // graphicData
		writer.endElement();  // graphic
	}

	
	/**
	 * Ordinary charts and chartex charts are numbered from separate counters held in the context,
	 * so numbering continues across drawings. Example: the third ordinary chart gets
	 * /xl/charts/chart3.xml, and the first chartex chart /xl/charts/chartEx1.xml.
	 */
	private String nextChartPath(SheetDrawingWriter drawing, TextRun chart, boolean isChartEx) {
		int chartIndex;
		if(isChartEx == true) {
			chartIndex = ++context.reserved2;	
		}else {
			chartIndex = ++context.reserved1;
		}
		String prefix = "/xl/charts/chart";
		String ext = (isChartEx == true) ? "Ex": "";
		return prefix + ext + chartIndex + ".xml";
	}

	/**
	 * Writes the chart XML into a buffer, picks its part path and relationship id, and gathers the
	 * chart's relationships for flushCharts. The buffer is stored under that id in
	 * context.chartWriters, and the id is returned for the graphic frame.
	 */
	private String writeChart(SheetDrawingWriter drawing, TextRun chart) throws IOException {
		boolean isChartEx = (chart.chartExXml != null);
		
		StringWriter sw = new StringWriter();
		
		if(isChartEx == true) {
			sw.write(chart.chartExXml);
		}else {
			ChartXmlWriter chartWriter = new ChartXmlWriter();
			chartWriter.writeChart(drawing, sw, chart);
		}
		String chartPath = nextChartPath(drawing, chart, isChartEx);
		// flushCharts finds the chart path in drawing.relationships under this id, so the
		// relationship added at the end must receive the id taken here; nothing in between adds to
		// drawing.relationships.
		String chartRelId = drawing.relationships.nextId();
	
		Relationships embeddedRel = new Relationships();
		Relationships userShapeRel = new Relationships();

		Relationships rel = chart.getChart().relationships;
		if (rel != null) {
			Relationship shapeRel = rel.findFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes");
			if(shapeRel != null) {
				embeddedRel.put(shapeRel.getTarget(), shapeRel);
				String relXmlPath = shapeRel.getId();
				// Example: "../drawings/drawing5.xml" has "drawings/drawing" at index 3 and ".xml"
				// at 20. substring(19, 20) gives "5", so the key is "xl/drawings/drawing5.xml".
				int sample = relXmlPath.indexOf("drawings/drawing");
				int sample1 = relXmlPath.indexOf(".xml");
				if(sample != -1 && sample1 != -1 ) {
					String subName = relXmlPath.substring(sample+16, sample1);
					this.context.chartDrawingPaths.put("xl/drawings/drawing"+subName+".xml", relXmlPath);
				}
				this.context.copyRelationshipTarget("xl/charts",shapeRel);
				String usPath = OoxmlPartBase.resolveXlPath(relXmlPath);
				drawing.outputPackage.addOverrideContentType(usPath, "application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml");
			}
			if (rel != null && rel.size() > 0) {
				Hashtable relations = rel.getMap();
				Iterator<String> it = relations.keySet().iterator();
				int imageIndex = 0;
				while(it.hasNext()) {
					String relId = it.next();
					Relationship imageRel = (Relationship)relations.get(relId);
					// The chart's other relationships join embeddedRel unless a relationship with
					// the same path is already there. Colour-style and style parts are also copied
					// through the context.
					if(embeddedRel.getIdForTarget(imageRel.getId()) == null) {
						embeddedRel.put(imageRel.getTarget(), imageRel);
					}
					String prefixImageFile = this.context.mediaPrefix + chart.getLabel(chart.getShapeId()) + "embedpic" + imageIndex++;
					Relationship currentRel = new Relationship(OoxmlPartBase.resolvePartPath("xl/charts/", imageRel.getId()),imageRel.getType(), imageRel.getTarget(), imageRel.isExternal());
					if(imageRel.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2011/relationships/chartColorStyle")){
						this.context.copyRelationshipTarget("xl/charts", imageRel);
					}else if(imageRel.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2011/relationships/chartStyle")) {
						this.context.copyRelationshipTarget("xl/charts", imageRel);
					}
				}
			}
		}
		// Every user-shape relationship is copied through the context and collected in its own
		// set, which goes to the user-shapes part's rels file.
		Relationships userShapeRel1 = chart.getChart().userShapeRelationships; // UserShape
		if (userShapeRel1 != null && userShapeRel1.size() > 0) {
			Hashtable relations = userShapeRel1.getMap();
			Iterator<String> it = relations.keySet().iterator();
			int imageIndex = 0;
			while(it.hasNext()) {
				String relId = it.next();
				Relationship imageRel = (Relationship)relations.get(relId);
				String prefixImageFile = chart.getLabel(chart.getShapeId()) + "userShapePic" + imageIndex++;
				userShapeRel.put(imageRel.getTarget(), imageRel);
				this.context.copyRelationshipTarget("xl/charts", imageRel);
			}
		}

		
		// Both sets are stored under the chart id plus a suffix, rel or userShapeRel, which are
		// the keys flushCharts looks up.
		if (embeddedRel.size() > 0) {
			linkUserShapeImages(drawing, embeddedRel, chart, false);
			context.chartRelationships.put(chartRelId + "rel", embeddedRel);
		}
		if (userShapeRel.size() > 0) {
			linkUserShapeImages(drawing, userShapeRel, chart, true);
			context.chartRelationships.put(chartRelId + "userShapeRel", userShapeRel);
		}
		
		String type = (isChartEx) ? "http://schemas.microsoft.com/office/2014/relationships/chartEx":"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";
		Relationship reles = new Relationship(chartPath, type, false);
		drawing.relationships.add(reles);
		context.chartWriters.put(chartRelId, sw);
		return chartRelId;
	}

	/**
	 * For each image relationship, it finds the chart's loaded image under the relationship id,
	 * with the UserShape prefix for user-shape sets as loadRelatedImages stored it. It then points
	 * the relationship's path at context.getSheetName for that image's index. Relationships whose
	 * image is missing are left unchanged.
	 */
	private void linkUserShapeImages(SheetDrawingWriter drawing, Relationships relationships, TextRun chart, boolean inUserShape) {
		
		HashMap imageMap = chart.getChart().images;
		Hashtable relations = relationships.getMap();
		Iterator<String> it = relations.keySet().iterator();
		int imageIndex = 0;
		while(it.hasNext()) {
			String relId = it.next();
			Relationship imageRel = (Relationship)relations.get(relId);
			if(imageRel.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
				if(inUserShape == true) {
					relId = "UserShape"+relId;
				}
				ImageData imageData = (ImageData) imageMap.get(relId);
				if (imageData == null) {
					continue;
				} 
				imageRel.setId("/"+ context.getSheetName(imageData.imageIndex));
			}
		}
	}
	
	/**
	 * For each buffered chart, it takes the chart path from drawing.relationships, writes the part
	 * with the chartex content type when the path contains chartEx, and writes the chart's rels
	 * file. Example: "/xl/charts/chart3.xml" becomes the part "xl/charts/chart3.xml" with rels at
	 * "xl/charts/_rels/chart3.xml.rels". Both buffers are cleared at the end, so the next drawing
	 * starts empty.
	 */
	public void flushCharts(SheetDrawingWriter drawing) {
		Set<String> keys = context.chartWriters.keySet();
		for(String key : keys) {
			StringWriter value = context.chartWriters.get(key);
			Relationship chRel = drawing.relationships.getMap().get(key);
			String chartXmlPartName = chRel.getId();
			String relXmlName = null;
			try {
				boolean isChartEx = (chartXmlPartName.indexOf("chartEx") != -1);
				String path = chartXmlPartName .substring(1);
				String contentType = (isChartEx == true)  ? "application/vnd.ms-office.chartex+xml" : "application/vnd.openxmlformats-officedocument.drawingml.chart+xml";
				OutputStream os = drawing.outputPackage.createPart(path, contentType);
				os.write(value.toString().getBytes("UTF-8"));
				// The rels file is written only when the chart has a non-empty relationship set.
				if(context.chartRelationships.containsKey(key+"rel")) {
					Relationships embeddedRel = context.chartRelationships.get(key+"rel");
					if(embeddedRel.size() > 0){
						Relationship rel = embeddedRel.findFirstByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes");
						if(rel != null){
							String usPath = OoxmlPartBase.resolvePartPath("xl/drawings/", rel.getId());
							relXmlName = usPath;
						}
						int index = path.lastIndexOf('/');
						drawing.writeRelsFile( path.substring(0,index) + "/_rels/" + path.substring(index+1) + ".rels", embeddedRel);
						// The user-shapes rels file goes next to the user-shapes part, and only
						// when that part exists and a user-shape set was stored.
						if(relXmlName != null) {
							int index1 = relXmlName.lastIndexOf('/');
							String relPath = relXmlName.substring(0,index1) + "/_rels/" + relXmlName.substring(index1+1) + ".rels";
							if(context.chartRelationships.containsKey(key + "userShapeRel")) {
								drawing.writeRelsFile( relPath, context.chartRelationships.get(key+"userShapeRel"));
							}
						}
					}
				}
			} catch (IOException e) {
			e.printStackTrace();
			}
		}
		context.chartWriters.clear();
		context.chartRelationships.clear();
	}

	/**
	 * Writes a fixed rectangle with a message text as the AlternateContent Fallback for chartex
	 * charts.
	 */
	private static void writeChartNotAvailable(XmlWriter writer, boolean comment){
		String content = "<xdr:sp macro=\"\" textlink=\"\"><xdr:nvSpPr><xdr:cNvPr id=\"0\" name=\"\"/><xdr:cNvSpPr><a:spLocks noTextEdit=\"1\"/></xdr:cNvSpPr></xdr:nvSpPr><xdr:spPr><a:xfrm><a:off x=\"17880104\" y=\"331694\"/><a:ext cx=\"7938622\" cy=\"6395570\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom><a:solidFill><a:prstClr val=\"white\"/></a:solidFill><a:ln w=\"1\"><a:solidFill><a:prstClr val=\"green\"/></a:solidFill></a:ln></xdr:spPr><xdr:txBody><a:bodyPr vertOverflow=\"clip\" horzOverflow=\"clip\"/><a:lstStyle/><a:p><a:r><a:rPr lang=\"en-US\" sz=\"1100\"/><a:t>This chart isn't available in your version of Excel.\n\nEditing this shape or saving this workbook into a different file format will permanently break the chart.</a:t></a:r></a:p></xdr:txBody></xdr:sp>";
	    
		writer.writeContent(content, true);
	}
	
}
