/*
 * Reads comment, VML and drawing parts of a spreadsheet package into sheet objects, and writes
 * drawing, VML, relationship and image parts back out. Comment text is attached only to
 * ThreadedCommentThread shapes already in the sheet's drawing container, matched by row and
 * column. The relationships field collects entries while a drawing is written, and writeSheetRels
 * or writeCommentVml flushes and clears it. Each public read or write entry reassigns
 * outputPackage, which addImage, readPart and the rels writers then use. buildStringTable assigns
 * each ImageData an imageIndex into partNamer.sheetNames, and writeImageRelations depends on those
 * indices.
 */
package com.selnotia.spreadsheet;


import com.selnotia.drawing.ImageData;
import com.selnotia.drawing.DrawingGroup;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeFactory;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.TextShape;
import com.selnotia.drawing.ThreadedComment;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.image.ImageEncoder;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.rules.ConnectionInfo;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRun;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.WrapLayout;
import com.selnotia.util.EngineContext;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import com.selnotia.ss.Workbook;

public class SheetDrawingWriter {

	/**
	 * Relationships gathered for the drawing being written; writeImageRelations adds to it, and
	 * writeSheetRels writes it out and then empties it.
	 */
	public Relationships relationships;
	/**
	 * Package that parts are created in and read from; readDrawing, saveSheet and the VML writers
	 * repoint it, so readPart and addImage act on whichever package was passed most recently.
	 */
	public PackageStore outputPackage;
	/**
	 * Keyed by a shape's type attribute with its first character removed; applyShapes compares the
	 * value to the codes "202", "75" and "201".
	 */
	public Hashtable<String, String> shapeTypes = new Hashtable<String, String>();

	private Workbook workbook;
	protected OoxmlPartBase partNamer;
	public Hashtable extraTables = new Hashtable();

	public OoxmlPartBase getPartNamer() {
		return partNamer;
	}

	public SheetDrawingWriter(OoxmlPartBase partNamer,
			PackageStore outputPackage, Workbook book) {
		this.partNamer = partNamer;
		this.outputPackage = outputPackage;
		this.workbook = book;
		this.relationships = new Relationships();

	}

	/**
	 * Resolves relPath against xl/worksheets/ and hands the root element to parseThreadedComments.
	 * Any failure is printed and swallowed, so comments added before the failure stay on the
	 * sheet.
	 */
	public void readThreadedComments(PackageStore packageStore,
			SheetImpl sheet, String relPath, OoxmlPartBase partNamer) {
		String folderPath = "/xl/";
		String tempPath = "";
		String path = OoxmlPartBase.resolvePartPath("xl/worksheets/", relPath);
		try {
			Document doc = XmlHelper.parseXml(packageStore.openPart("/"
					+ path));
			Element docEle = doc.getDocumentElement();
			ArrayList persons = new ArrayList();
			Element node = XmlHelper.findChild(docEle, "threadedComment");
			parseThreadedComments(docEle, sheet, persons, partNamer);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks the threadedComment children in document order, so each reply is added to its thread
	 * after the comments that precede it in the part. A comment whose cell has no matching thread
	 * is skipped.
	 */
	private void parseThreadedComments(Element docEle, SheetImpl sheet,
			ArrayList persons, OoxmlPartBase partNamer) throws XlsException {
		Workbook book = this.workbook;
		NodeList nodeList = XmlHelper.childElements(docEle, "threadedComment");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element node = (Element) nodeList.item(i);
			String ref = XmlHelper.attributeValue(node, "ref");
			com.selnotia.ss.CellRange cells = new ReferenceParser().parseRange(ref);
			// The thread lookup uses the row and column of this range, so a comment spanning
			// several cells is matched through a single cell.
			CellRange2 range = new CellRange2(cells.getFirstRow(), cells.getFirstCol(), cells.getLastRow(), cells.getLastCol());
			ThreadedCommentThread tct = findThreadedComment(sheet,
					range.getRow(), range.getColumn());
			if (tct == null)
				continue;

			// Text defaults to the empty string, so a comment with no text child is still added.
			String id, personId, parentId, text = "";
			Calendar date;
			personId = XmlHelper.attributeValue(node, "personId");
			id = XmlHelper.attributeValue(node, "id");
			parentId = XmlHelper.attributeValue(node, "parentId");
			date = XmlHelper.parseDate(node, "dT");
			Element textNode = XmlHelper.findChildElement(node, "text");
			if (textNode != null)
				text = XmlHelper.textContent(textNode);
			tct.add(new ThreadedComment(id, parentId, personId, date, range,
					text));
		}

	}

	/**
	 * Authors are read before the comment list because each comment's authorId is an index into
	 * that list.
	 */
	public void readLegacyComments(PackageStore packageStore, SheetImpl sheet,
			String relPath, OoxmlPartBase partNamer) {
		String folderPath = "/xl/";
		String tempPath = "";
		String path = OoxmlPartBase.resolvePartPath("xl/worksheets/", relPath);
		try {
			Document doc = XmlHelper.parseXml(packageStore.openPart("/"
					+ path));
			Element docEle = doc.getDocumentElement();
			ArrayList persons = readAuthors(docEle);
			Element node = XmlHelper.findChild(docEle, "commentList");
			parseLegacyComments(node, sheet, persons, partNamer);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For each comment, sets the thread's author and uid, then appends the plain t text and every
	 * r run to the thread's existing text buffer. Each run's position is the buffer length before
	 * its text, so a run covers the text from its position up to the next run's position. Example:
	 * t "Note:" then runs "ab" and "cd" give positions 5 and 7.
	 */
	private void parseLegacyComments(Element docEle, SheetImpl sheet,
			ArrayList authors, OoxmlPartBase partNamer) throws XlsException {
		Workbook book = this.workbook;
		FontFormat defaultFmt = book.getFontDefault();
		NodeList nodeList = XmlHelper.childElements(docEle, "comment");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element node = (Element) nodeList.item(i);
			String ref = XmlHelper.attributeValue(node, "ref");
			com.selnotia.ss.CellRange cells = new ReferenceParser().parseRange(ref);
			CellRange2 range = new CellRange2(cells.getFirstRow(), cells.getFirstCol(), cells.getLastRow(), cells.getLastCol());
			ThreadedCommentThread tct = findThreadedComment(sheet,
					range.getRow(), range.getColumn());
			if (tct == null)
				continue;

			String authorId = XmlHelper.attributeValue(node, "authorId");
			// A non-numeric or out-of-range authorId throws here; the exception reaches the catch
			// in readLegacyComments, and the comments after it are not read.
			tct.setAuthor((String) authors.get(Integer.parseInt(authorId)));
			tct.uid = XmlHelper.attributeValue(node, "xr:uid");

			// The buffer is appended to, not cleared, so text already in the thread comes before
			// the new text.
			WrapLayout comments = tct.shapeText.getLayout();
			TextBuffer buffer = comments.getBuffer();

			Element textNode = XmlHelper.findChild(node, "text");
			Element rNode = XmlHelper.getChild(textNode, "t");
			if (rNode != null) {
				String text = XmlHelper.textContent(rNode);
				buffer.append(text);
			}
			NodeList runList = XmlHelper.childElements(textNode, "r");
			// When there are no r children but the list is empty rather than null, setRuns still
			// receives an empty array.
			if (runList != null) {
				FormatRun[] runs = new FormatRun[runList.getLength()];
				for (int rIndex = 0; rIndex < runList.getLength(); rIndex++) {
					runs[rIndex] = new FormatRun();
					Element run = (Element) runList.item(rIndex);
					Element rPrNode = XmlHelper.findChild(run, "rPr");
					{
						// Each run begins as a copy of the workbook's default font, so any
						// attribute the rPr omits keeps the default; book.copyFont supplies the
						// font the run stores.
						FontFormat fontFmt = new FontFormat((EngineContext) null);
						fontFmt.copyFrom(defaultFmt);
						partNamer.applyRunProperties(rPrNode, fontFmt);
						fontFmt = book.copyFont(fontFmt);
						runs[rIndex].font = fontFmt;
					}
					// The position is taken before this run's text is appended, so it marks where
					// that text starts.
					runs[rIndex].position = buffer.length();
					Element tNode = XmlHelper.findChild(run, "t");
					String text = XmlHelper.textContent(tNode);
					buffer.append(text);
				}
				comments.setRuns(new FormatRuns(runs));
			}

		}

	}

	/**
	 * Linear scan of the drawing container; the first ThreadedCommentThread of kind 4 at exactly
	 * this row and column is returned, otherwise null.
	 */
	private ThreadedCommentThread findThreadedComment(SheetImpl sheet,
			int row, int col) {
		ShapeGroup list = sheet.getDrawingContainer();
		int shapeCount = list.size();
		for (int i = 0; i < shapeCount; i++) {
			Shape sh = list.get(i);
			if (sh instanceof ThreadedCommentThread && sh.kind == 4) {
				int row2, col2;
				row2 = ((ThreadedCommentThread) sh).getRow();
				col2 = ((ThreadedCommentThread) sh).getColumn();
				if (row == row2 && col == col2)
					return (ThreadedCommentThread) sh;

			}
		}
		return null;
	}

	/**
	 * Author names are kept in document order, so a list index equals the authorId that the
	 * comments use.
	 */
	private ArrayList readAuthors(Element drawingsNode) {
		ArrayList authors = new ArrayList();
		Element authorsNode = XmlHelper.findChild(drawingsNode, "authors");
		NodeList nodeList = XmlHelper.childElements(authorsNode, "author");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element child = (Element) nodeList.item(i);
			authors.add(XmlHelper.textContent(child));
		}

		return authors;
	}

	/**
	 * Reads the VML shapes of a sheet part.
	 * 
	 */
	public void readShapes(PackageStore packageStore, SheetImpl sheet,
			String relPath, boolean comments) {

		// relType is not read anywhere in this method.
		String relType = "";
		String relPathNew = OoxmlPartBase.resolvePartPath("xl/worksheets/", relPath);
		try {
			// The VML part's relationships are loaded before parsing so picture and control shapes
			// can resolve their references.
			Relationships rels = loadRelationships(packageStore,"/"+OoxmlPartBase.relsPathFor(relPathNew));
			
			InputStream drawingStream = packageStore.openPart("/" + relPathNew);

			Document drawingDoc;
			try {
				drawingDoc = XmlHelper.parseXml(drawingStream);				

			} catch (SAXException e) {
				// The first stream has already been consumed, so the part is opened again and
				// passed through repairXml before a second parse.
				drawingDoc = XmlHelper.parseXml(XmlHelper.repairXml(packageStore.openPart("/"+relPathNew)));				
			}

			if(drawingDoc==null)
				return;

			Element drawingsNode = drawingDoc.getDocumentElement();

			// Shape types must be read before applyShapes, because it looks up each shape's type
			// code in shapeTypes.
			readShapeLayout(sheet, drawingsNode);
			readShapeTypes(drawingsNode, sheet);
			applyShapes(sheet, packageStore, drawingsNode, rels, comments);

		} catch (Exception ste) {
			// A failure anywhere is printed only, and shapes applied before it remain on the
			// sheet.
			ste.printStackTrace();
		}

	}

	/**
	 * Dispatches each v:shape on its type code. 202 goes to the comment parser, and 75 goes to the
	 * picture importer only when more than comments are being read. Every other code, 201
	 * included, goes to readControlShape. Afterwards validation shapes are moved into the sheet's
	 * format group.
	 */
	private void applyShapes(SheetImpl sheet, PackageStore packageStore,
			Element drawingsNode, Relationships rels, boolean comments)
			throws XlsException {
		Workbook book = this.workbook;
		// process shapes
		NodeList nodeList = XmlHelper.childElements(drawingsNode, "v:shape");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element shapeElement = (Element) nodeList.item(i);

			String type = XmlHelper.attributeValue(shapeElement, "type");
			if (type == null || type.length() == 0)
				continue;
			// Example: a type of "#abc" is looked up under the key "abc".
			String shapeType = shapeTypes.get(type.substring(1)); // drop the leading character
			// A shape with an unknown type is still read as a comment when its client data says
			// ObjectType "Note".
			if (shapeType == null && isNoteShape(shapeElement))
				shapeType = "202";
			if (shapeType == null)
				continue;
			if (shapeType.equalsIgnoreCase("202"))
				new CommentShapeParser().readComment(shapeElement, sheet);
			else if (shapeType.equalsIgnoreCase("75") && !comments)
				new VmlPictureImporter().importImage(packageStore, shapeElement,
						sheet, rels);
			else if (shapeType.equalsIgnoreCase("201"))
				new VmlShapeReader().readControlShape(shapeElement, sheet, rels,
						this);
			else
				new VmlShapeReader().readControlShape(shapeElement, sheet, rels,
						this);

		}

		// Skipped entirely when only comments are read or when there are no validation shapes.
		ShapeGroup validations = sheet.getValidations();
		// skipped when only comments are read
		if (!comments && validations.getShapeCount() > 0) {
			ShapeGroup fmts = sheet.formatGroup();
			for (int i = 0; i < validations.getShapeCount(); i++) {
				TextShape ts = (TextShape) validations.getShape(i);
				fmts.add(ts);

				ImageData cd = ts.getClientData();
				int row = -1, col = -1;
				// Both raw values must be non-zero; if either is zero the anchor keeps both its
				// first row and first column.
				if (cd != null && cd.rawRow != 0 && cd.rawColumn != 0) {
					row = ImageEncoder.toCellIndex(cd.rawRow);
					col = ImageEncoder.toCellIndex(cd.rawColumn);
				}

				ControlAnchor anch = (ControlAnchor) ts.getAnchor();
				if (row != -1)
					anch.setFirstRow(row);
				if (col != -1)
					anch.setFirstColumn(col);
			}
			// The column cache is marked dirty after anchors move, before the format group is
			// stored on the sheet.
			book.getColumnCache().dirty = true;
			sheet.setFormatGroup(fmts, null, false);

		}

	}

	/**
	 * Unlike the type-code checks, the ObjectType comparison is case-sensitive.
	 */
	private boolean isNoteShape(Element shapeElement) {
		Element cd = XmlHelper.findChild(shapeElement, "x:ClientData");
		if (cd != null) {
			String objectType = XmlHelper.attributeValue(cd, "ObjectType");
			return objectType != null && objectType.equals("Note");
		}
		return false;
	}

	/**
	 * Stores the shapelayout element as XML text in sheet.caption; writeVmlDrawing writes that
	 * text back verbatim.
	 */
	private void readShapeLayout(SheetImpl sheet, Element drawingsNode)
			throws XlsException {
		Element node = XmlHelper.findChildElement(drawingsNode, "shapelayout");
		sheet.caption = serializeElement(node);
	}

	/**
	 * Chooses a handler from each v:shapetype's o:spt code, ignoring case; shape types with no
	 * o:spt, or a code other than 202, 201 or 75, are skipped.
	 */
	private void readShapeTypes(Element drawingsNode, SheetImpl sheet)
			throws XlsException {
		NodeList nodeList = XmlHelper
				.childElements(drawingsNode, "v:shapetype");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element child = (Element) nodeList.item(i);
			String type = XmlHelper.attributeValue(child, "o:spt");
			if (type != null) {
				if (type.equalsIgnoreCase("202"))
					new CommentShapeParser().readShapeId(child, sheet, this);
				else if (type.equalsIgnoreCase("201"))
					new VmlShapeReader().storeShapeXml(child, sheet, this);
				else if (type.equalsIgnoreCase("75"))
					new VmlPictureImporter()
							.storeShapeXml(child, sheet, this);
			}
		}

	}

	/**
	 * outputPackage is pointed at the source package, so later readPart calls read from it.
	 */
	public void readDrawing(PackageStore packageStore, SheetImpl sheet,
			String relPath) {
		sheet.resetCharWidth();
		this.outputPackage = packageStore;
		new ShapeFactory(partNamer, workbook).readDrawing(packageStore, this, sheet,
				relPath);
	}

	/**
	 * Builds a map keyed by each Relationship's Id attribute; TargetMode "External", in any case,
	 * sets the external flag. The method returns null when the parsed document is null, but
	 * returns a partly filled or empty result when an exception is thrown.
	 */
	public static Relationships loadRelationships(PackageStore packageStore, String fileName) {
		Relationships rels = new Relationships();
		Hashtable table = rels.getMap();
		Document doc;
		try {
			doc = XmlHelper.parseXml(packageStore.openPart(fileName));
			if(doc==null) return null;
			NodeList nodes = XmlHelper.childElements(doc.getDocumentElement(),
					"Relationship");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element shapeElement = (Element) nodes.item(i);
				String type, id, target;
				boolean isExt;
				type = XmlHelper.attributeValue(shapeElement, "Type");
				id = XmlHelper.attributeValue(shapeElement, "Id");
				target = XmlHelper.attributeValue(shapeElement, "Target");
				String ext = XmlHelper.attributeValue(shapeElement,
						"TargetMode");
				isExt = ext != null && ext.equalsIgnoreCase("External");
				table.put(id, new Relationship(target, type, id, isExt));
			}
			doc = null;
		} catch (Exception ste) {
			ste.printStackTrace();
		}

		return rels;
	}

	/**
	 * The identity transform adds an XML declaration, which the substring after the first "?>"
	 * removes; any failure returns null.
	 */
	private String serializeElement(Element elem) {
		StringWriter sw = new StringWriter();
		try {
			Transformer serializer = TransformerFactory.newInstance()
					.newTransformer();
			serializer.transform(new DOMSource(elem), new StreamResult(sw));

			String result = sw.toString();
			result = result
					.substring(result.indexOf("?>") + 2, result.length());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The drawing is written first, so relationships added while writing it land in its .rels
	 * part.
	 */
	public void saveSheet(PackageStore packageStore, SheetImpl sheet)
			throws IOException, XlsException {
		sheet.resetCharWidth();
		this.outputPackage = packageStore;
		new ShapeFactory(partNamer, workbook).writeDrawing(packageStore, this, sheet);
		this.writeSheetRels();
	}

	/**
	 * The sheet's own drawing relationships are copied into the field before the chartsheet
	 * drawing is written, so they go out in the same .rels part.
	 */
	public void saveSheetWithRels(PackageStore packageStore, SheetImpl sheet)
			throws IOException, XlsException {
		sheet.resetCharWidth();
		this.outputPackage = packageStore;
		if(sheet.drawingRelationships!=null && sheet.drawingRelationships.size()>0)
			writeImageRelations(sheet,false);
		new ShapeFactory(partNamer, workbook).writeChartsheetDrawing(packageStore, this,
				sheet);
		this.writeSheetRels();
	}

	/**
	 * For image relationships, an id ending in .svg has its part copied to a path resolved against
	 * xl/charts; any other image id is replaced by the part name at the ImageData's imageIndex, so
	 * buildStringTable must run first. Every entry, image or not, is then added to relationships
	 * under its target.
	 */
	private void writeImageRelations(SheetImpl sheet, boolean includeSvg) throws IOException, XlsException {
		HashMap shapeMap = sheet.images;
		for (Iterator i = sheet.drawingRelationships.getMap().entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String name = (String) entry.getKey();
			Relationship im = (Relationship) entry.getValue();
			if(im.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")){
				if (im.getId().endsWith(".svg")) {
					String sourcePath = im.getId();
					String targetPath = OoxmlPartBase.resolvePartPath(
							"xl/charts", sourcePath);
					partNamer.copyPartData(sourcePath, targetPath);
				} else {
					ImageData data = (ImageData) shapeMap.get(name);
					im.setId("/" + partNamer.getSheetName(data.imageIndex));
				}
			}
			relationships.put(im.getTarget(), im);
		}
	}

	/**
	 * Example: a current drawing named xl/drawings/drawing1.xml yields
	 * xl/drawings/_rels/drawing1.xml.rels. The map is cleared even when nothing was written.
	 */
	public void writeSheetRels() throws IOException, XlsException {
		if (relationships.size() > 0) {
			String rn = this.partNamer.currentDrawingName();
			int pos = rn.lastIndexOf('/');
			String relName = rn.substring(0, pos)
					+ "/_rels/" + rn.substring(pos + 1) + ".rels";
			writeRelsFile(relName, relationships);
		}
		relationships.clear();
	}

	/**
	 * The whole part is built in memory and written as UTF-8. Entries follow Hashtable iteration
	 * order, and only the Target value is escaped.
	 */
	public void writeRelsFile(String relName, Relationships relations)
			throws IOException {
		OutputStream os = outputPackage.createPart(relName);
		StringWriter sw = new StringWriter();
		sw
				.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		sw.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
		Hashtable map = relations.getMap();
		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			Relationship r = (Relationship) map.get(key);
			sw.write("<Relationship Id=\"" + key + "\" Type=\"" + r.getType()
					+ "\" Target=\"" + RichTextWriter.escapeXml(r.getId()) + "\" ");
			if (r.isExternal())
				sw.write("TargetMode=\"External\" ");
			sw.write("/>");
		}
		sw.write("</Relationships>");
		os.write(sw.toString().getBytes("UTF-8"));

	}

	/**
	 * Same output as writeRelsFile, but the name comes from vmlPath and nothing is created when
	 * there are no relations.
	 */
	private void writeRelsIfAny(Relationships relations, String vmlPath) throws IOException, XlsException{
		if(relations.size()>0){			
			int pos = vmlPath.lastIndexOf('/');
			String relName = vmlPath.substring(0, pos)
					+ "/_rels/" + vmlPath.substring(pos + 1) + ".rels";
			OutputStream os = outputPackage.createPart(relName);
			StringWriter sw = new StringWriter();
			sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			sw.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
			Hashtable map = relations.getMap();
			for (Iterator i = map.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Relationship r = (Relationship) map.get(key);
				sw.write("<Relationship Id=\"" + key + "\" Type=\"" + r.getType()
						+ "\" Target=\"" + RichTextWriter.escapeXml(r.getId()) + "\" ");
				if (r.isExternal())
					sw.write("TargetMode=\"External\" ");
				sw.write("/>");
			}
			sw.write("</Relationships>");
			os.write(sw.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Writes out the drawings collection to a VML Drawing with the specified
	 * name.
	 */
	public void writeVmlDrawing(PackageStore outputPackage, SheetImpl sheet,
			String name) throws IOException, XlsException {
		this.outputPackage = outputPackage;
		Workbook book = sheet.workbook;

		// Registers the content type for the vml extension before the part is created.
		outputPackage.addContentType("vml",
				"application/vnd.openxmlformats-officedocument.vmlDrawing");

		// Create the drawing part
		OutputStream dataStream = outputPackage.createPart(name);
		StringWriter writer = new StringWriter();
		String shape = null;
		writer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		writer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		writer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

		// Shape layout is written only when at least one shape will be emitted.
		if (countShapes(sheet) > 0) {
			shape = sheet.caption;
			// Write shape layout
			if (shape != null)
				writer.write(shape);
		}

		// write the shapes
		int shapeCount = sheet.getDrawingContainer().size();
		// This local map gathers the checkboxes' extra relationships for the VML part's own .rels;
		// the relationships field is left untouched.
		Relationships relationships = new Relationships();

		for (int i = 0; i < shapeCount; i++) {

			Shape sh = sheet.getDrawingContainer().get(i);
			if(sh.isHidden())
				continue;
			// This check does not end the iteration, so the same shape is then tested as a
			// CheckBoxObject.
			if (sh instanceof ThreadedCommentThread && sh.kind == 4) {
				CommentVmlWriter wr = new CommentVmlWriter();
				wr.write(writer, sh, this);
			}
			if (sh instanceof CheckBoxObject) {
				CheckBoxObject cbo = (CheckBoxObject) sh;
				if (cbo.hidden)
					continue;
				// Controls whose settings have an AutoFilter as entry owner are not written.
				if (((CheckBoxObject.ControlSettings) cbo.getSettings())
						.getEntryOwner() instanceof AutoFilter)
					continue;

				// Keys copied from a later control overwrite equal keys copied earlier.
				Relationships extra = cbo.extraRels;
				if(extra!=null && extra.size()>0){
					Iterator iterator = extra.keys();
					while(iterator.hasNext()){
						String key = (String)iterator.next();
						relationships.put(key, extra.get(key));
					}
				}
				CellInfoFormatter writer2;
				// A checkbox with a text box, when not in compatMode, is written through
				// ShapeTypeWriter. Control types 20 and 18 use ControlShapeWriter, and 11 uses
				// CheckBoxVmlWriter. Other types emit nothing.
				if (cbo.textBox != null && !book.compatMode)
					new ShapeTypeWriter().write(writer, sh, this);
				else if ((cbo.controlType == 20 || cbo.controlType == 18)) {
					writer2 = new ControlShapeWriter();
					writer2.writeHeader(writer);
					writer2.write(writer, sh, this);
				} else if (cbo.controlType == 11) {
					writer2 = new CheckBoxVmlWriter();
					writer2.writeHeader(writer);
					writer2.write(writer, sh, this);
				}
			}
		}

		writer.write("</xml>");

		dataStream.write(writer.toString().getBytes("UTF-8"));
		// The rels part is named after the VML part and is written only when controls supplied
		// extra relationships.
		writeRelsIfAny(relationships,name);

	}

	/**
	 * Applies the same skip rules as writeVmlDrawing; a visible checkbox is counted whatever its
	 * control type is.
	 */
	int countShapes(SheetImpl sheet) {
		int shapeCount = sheet.getDrawingContainer().size();
		Relationships relationships = new Relationships();

		int count = 0;
		for (int i = 0; i < shapeCount; i++) {

			Shape sh = sheet.getDrawingContainer().get(i);
			if(sh.isHidden())
				continue;
			if (sh instanceof ThreadedCommentThread && sh.kind == 4) {
				count ++;
			}
			if (sh instanceof CheckBoxObject) {
				CheckBoxObject cbo = (CheckBoxObject) sh;
				if (cbo.hidden)
					continue;
				if (((CheckBoxObject.ControlSettings) cbo.getSettings())
						.getEntryOwner() instanceof AutoFilter)
					continue;

				count ++;
			}
		}

	return count;
	}


/**
 * Writes each TextShape of shapeList with its own header and no shape layout, then flushes and
 * clears the relationships field into the VML part's .rels.
 */
public void writeCommentVml(PackageStore outputPackage, SheetImpl sheet, ShapeGroup
shapeList, String name) throws IOException, XlsException {
		this.outputPackage = outputPackage;

		outputPackage.addContentType("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");

		// Create the drawing part
		OutputStream dataStream = outputPackage.createPart(name);
		StringWriter writer = new StringWriter();

		writer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		writer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		writer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

		int shapeCount = shapeList.getShapeCount();
		for (int i = 0; i < shapeCount; i++) {
			TextShape sh = (TextShape) shapeList.getShape(i);
			TextShapeVmlWriter wr = new TextShapeVmlWriter();
			wr.writeHeader(writer);
			wr.write(writer, sh, this);
		}


		writer.write("</xml>");

		dataStream.write(writer.toString().getBytes("UTF-8"));
		writeRelsIfAny(relationships,name);
		relationships.clear();

	}

	/**
	 * Adds the part of each warning string after its last '/' to partNamer.imageNames. Example:
	 * "xl/media/pic.png" gives "pic.png"; a string with no '/' is added whole.
	 */
	public void collectSheetNames(Workbook book) {

		List ables = book.getWarnings();
		for (int i = 0; i < ables.size(); i++) {
			String obj = (String) ables.get(i);
			String name = obj.substring(obj.lastIndexOf('/') + 1);
			partNamer.imageNames.add(name);
		}
	}

	public String getSheetName(int shId) {

		return partNamer.getSheetName(shId);
	}
	/**
	 * Writes the image parts of all sheets and records their part names.
	 * 
	 * @throws IOException
	 * 
	 */
	public void buildStringTable(PackageStore outputPackage)
			throws IOException {
		// Existing names are collected first so partNamer knows them before nextImageName is asked
		// for new ones.
		this.outputPackage = outputPackage;

		this.collectSheetNames(this.workbook);
		int sheetCount = this.workbook.getSheetCount();
		java.util.List sheetNameList = new ArrayList();
		// One counter spans all sheets and named ranges, so every imageIndex is workbook-wide and
		// equals the position of its name in sheetNameList.
		int imageId = 0;
		// Maps each ImageData already written to its index, so equal images share one part and one
		// index.
		HashMap shapeMap = new HashMap();
		for (int i = 0; i < sheetCount; i++) {
			SheetImpl sheet = (SheetImpl) this.workbook.getSheet(i);

			// Collect the shapes
			ShapeGroup validations = sheet.getValidations();
			int valCount = validations.getShapeCount();

			// Count of objects (shapes) in the drawing container
			int objectCount = sheet.getDrawingContainer().size();
			for (int j = 0; j < objectCount; j++) {
				Shape shape = sheet.getDrawingContainer().get(j);

				ImageData data;
				if (shape instanceof TextShape) {
					data = ((TextShape) shape).getClientData();
					imageId = registerImage(data, shapeMap, sheetNameList, imageId);
				} else if (shape instanceof TextRun) {
					HashMap runs = (HashMap) (((TextRun) shape).getChart().images);
				} else if (shape instanceof ShapeGroup) {
					// Only TextShapes directly inside a group are registered; nested groups are
					// not descended into.
					for (int k = 0; k < ((ShapeGroup) shape).size(); k++) {

						Shape sh = ((ShapeGroup) shape).getItem(k);

						if (sh instanceof TextShape) {
							data = ((TextShape) sh).getClientData();
							imageId = registerImage(data, shapeMap, sheetNameList, imageId);
						}
					}
				}

			}

			for (int j = 0; j < valCount; j++) {
				TextShape part = (TextShape) validations.getShape(j);
				imageId = registerImage(part.getClientData(), shapeMap, sheetNameList,
						imageId);
			}

		}
		// named ranges

		DrawingGroup ranges = this.workbook.namedRanges;
		// Named-range images are registered after all sheets, so they receive the highest indices.
		if (ranges != null && ranges.size() > 0) {
			int count = ranges.size();
			for (int i = 0; i < count; i++) {
				ImageData f2 = ranges.get(i);
				imageId = registerImage(f2, shapeMap, sheetNameList,
						imageId);
			}
		}
		shapeMap.clear();
		shapeMap = null;
		// Array order matches imageIndex order because each new name is appended as the counter
		// advances.
		this.partNamer.sheetNames = (String[]) sheetNameList
				.toArray(new String[sheetNameList.size()]);

	}

	/**
	 * Writes the image of a chart fill to an image part of the package and gives the name of the
	 * part. An image whose part is already written keeps that part.
	 */
	public String addImage(ImageData data) {
		// When the image already has a path and that part exists, the name is returned without
		// writing anything.
		String name = data.getImagePath();
		if (name != null && outputPackage.exists(name))
			return name;
		data.prepare();
		ImageEncoder encoder = new ImageEncoder(data);
		// An image with no path gets a fresh name for its encoded format; one with a path that
		// does not yet exist is written at that path.
		if (name == null)
			name = partNamer.nextImageName(encoder.getFormatType());
		OutputStream os = outputPackage.createPart(name);
		try {
			os.write(encoder.getBytes());
		} catch (IOException ex) {
		}
		partNamer.registerImageContentType(name);
		return name;
	}

	/**
	 * Returns the counter unchanged for null data or an image already in shapeMap, which only
	 * takes over the stored index. A new image is written to a part, and its name is appended, its
	 * index assigned and the counter advanced. Example: A, B, A gives indices 0, 1, 0 and returns
	 * 2. A failure while writing is swallowed before the index is assigned.
	 */
	private int registerImage(ImageData data, HashMap shapeMap, java.util.List	sheetNameList, int imageId) throws IOException {
		{// Prepare image and append to list of images
			if (data == null)
				return imageId;
			data.prepare();

			ImageEncoder shape = new ImageEncoder(data);
			// get image format type
			int type = shape.getFormatType();

			byte[] textShapes = shape.getBytes();
			OutputStream os = null;
			if (shapeMap.containsKey(data)) {
				data.imageIndex = ((Integer) shapeMap.get(data)).intValue();
			} else {
				try {
					String name = null;
					// use the existing image path if there is one
					String pictureName = data.getImagePath();
					// A fresh name is taken when the existing path is already in the output
					// package, so that part is not written again.
					if (pictureName == null || outputPackage.exists(pictureName))
						name = partNamer.nextImageName(type);
					else
						name = pictureName;
					os = outputPackage.createPart(name);
					os.write(textShapes);
					//register in file mapping
					partNamer.registerImageContentType(name);
					sheetNameList.add(name);
					data.imageIndex = imageId++;
					shapeMap.put(data, new Integer(data.imageIndex));
				} catch (Exception ex) {
				}
			}
		}
		return imageId;
	}

	/**
	 * The buffer is sized from available(), and the loop reads until that many bytes are in or the
	 * stream ends. Any failure returns null.
	 */
	public byte[] readPart(String partName) {

		try {
            InputStream is = outputPackage.openPart("/" +partName);
            int count = is.available();
            byte[] data = new byte[count];

    		int done = 0, read = 0;
			while (count - done > 0 && (read = is.read(data, done, count - done)) >= 0){
				done += read;
			}
			is.close();
			return data;
        }
        catch (Exception e) {
			return null;
		}


	}

	/**
	 * Fills info from the relationship: the content type of the part, the relationship type, the
	 * file name of the id, and the part's bytes, which are null when the read fails.
	 */
	public void loadWorksheet(SheetImpl sheet, Relationship rel,
			ConnectionInfo info) {
		String rId = rel.getId();
		String partName = OoxmlPartBase.resolvePartPath("xl/worksheets/", rId);
		byte[] data = readPart(partName);
		partName = "/" + partName;

		info.provider = partNamer.findContentType(partName);
		info.driver = rel.getType();
		// Example: an id of "a/b/c.bin" gives "c.bin".
		info.sql = Paths.get(rId).getFileName().toString();
		info.data = data;

	}

}
