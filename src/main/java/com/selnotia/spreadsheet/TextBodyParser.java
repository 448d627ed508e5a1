/*
 * Converts a DrawingML text body into the text, text style and fonts of chart and drawing text
 * objects. applyTextBody and applyParagraph each seed a scratch WrapLayout with a copy of the
 * target's text style, parse into it, and then copy the style and the collected text back to the
 * target. Fonts from defRPr elements are set on the target while parsing runs. parseTextBody reads
 * bodyPr, then defPPr, then every a:p, joining paragraphs with newlines in one RichString.
 * applyParagraph reads bodyPr and only the first p. The paragraphPropsDone flag lets only the
 * first paragraph properties met in a parse take effect, so both entry points clear it when they
 * finish.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.AbstractLabelCopy;
import com.selnotia.chart.LabelDrawable;
import com.selnotia.chart.LabelListProvider;
import com.selnotia.chart.TitleTextFormat;
import com.selnotia.chart.ChartFrame;
import com.selnotia.chart.TextFormat;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRuns;
import com.selnotia.style.RichString;
import com.selnotia.style.Font;
import com.selnotia.style.TextStyleData;
import com.selnotia.style.WrapLayout;
import com.selnotia.style.color.ColorReader;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.selnotia.ss.Workbook;

/**
 * Reads a DrawingML text body (bodyPr, defPPr, paragraphs) into a TextFormat. The three flags hold
 * state within one parse and are cleared when it ends.
 */
public class TextBodyParser {
	/**
	 * Supplies the default fonts for runs, turns each parsed run format into the stored one
	 * through copyFont, and is passed to ColorReader for fills.
	 */
	Workbook context;
	/**
	 * Passed to ColorReader together with the workbook when a solid fill colour is read.
	 */
	OoxmlPartBase fontResolver;

	public TextBodyParser(Workbook context, OoxmlPartBase fontResolver) {
		this.context = context;
		this.fontResolver = fontResolver;
		// All flags start false, so the first pPr met by the first parse is applied.
		this.paragraphPropsDone = false;
		this.listPropsDone = false;
		this.defPropsDone = false;
	}

	/**
	 * Body properties are merged over the box's current style, because the scratch layout starts
	 * as a copy of it. A defRPr under defPPr or a paragraph can also change the box's font before
	 * the copy back.
	 */
	public void applyTextBody(TextFormat box, Element elm) {
		WrapLayout layout = new WrapLayout();
		layout.getTextStyle().copy(box.getTextStyle(), null);
		parseTextBody(layout, elm, box);

		TextStyleData props = layout.getTextStyle();
		box.getTextStyle().copy(props, null);
		box.setText(layout.getText());
	}

	/**
	 * Order matters: defPPr is applied before the paragraphs and does not set paragraphPropsDone,
	 * so the first paragraph pPr still overrides its alignment and reading order. The flags are
	 * cleared at the end so that this parser can be reused; without that, a second parse would
	 * skip every pPr.
	 */
	public void parseTextBody(WrapLayout layout, Element elm, TextFormat box) {
		// get body props
		parseBodyPr(layout.getTextStyle(), elm);
		// get default prop
		parseDefaultPPr(layout, elm, box);
		// get paragraphs
		parseParagraphs(layout, elm, box);
		//
		this.paragraphPropsDone = false;
		this.listPropsDone = false;
		this.defPropsDone = false;
	}

	/**
	 * rot is in 1/60000 of a degree, so rot="5400000" divides to 90, which is negated to -90 at
	 * the conversion below.
	 */
	protected static double ROT_SCALE = 60000.0;

	/**
	 * Nothing changes unless a bodyPr child exists. Vertical and rotation are reset to 0 first, so
	 * values copied from the target's style do not survive when the attributes are absent.
	 */
	private void parseBodyPr(TextStyleData props, Element elm) {
		Element bodyPr = XmlHelper.getChildByName(elm, "bodyPr");
		if (bodyPr != null) {
			props.setHasBodyProps(true);
			// get anchor
			if (XmlHelper.hasAttribute(bodyPr, "anchor")) {
				String s = XmlHelper.getAttribute(bodyPr, "anchor");
				int code = parseAnchor(s);
				props.setAnchor(code);
			}
			// vertical
			int oldVal = 0;
			props.setVertical(oldVal);
			if (XmlHelper.hasAttribute(bodyPr, "vert")) {
				String s = XmlHelper.getAttribute(bodyPr, "vert");
				int code = parseVertical(s);
				// After the reset the current value is 0, so the setter only runs for a
				// non-horizontal code.
				if (code != props.getVertical()) {
					props.setVertical(code);
				}
			}
			// rotation, given in 1/60000 of a degree
			double degDouble = 0.0;
			props.setRotation((int) degDouble);
			if (XmlHelper.hasAttribute(bodyPr, "rot")) {
				int oldVert = props.getVertical();
				int oldRot = props.getRotation();
				int oldOri = props.getOrientation();
				degDouble = XmlHelper.getDoubleAttribute(bodyPr, "rot");
				// The value is negated as well as scaled, so rot="-2700000" gives 45. The int cast
				// truncates toward zero: rot="30000" gives -0.5, which becomes 0.
				degDouble = -degDouble / ROT_SCALE;
				// The orientation leaves its default only when setRotation reports true.
				if (props.setRotation((int) degDouble)) {
					props.setDefaultOrientation(false);
				}
			}
			// map
			HashMap h = props.getBodyPropMap();
			// The raw strings of these attributes are kept by name, including those already
			// interpreted above.
			String[] vs = { "rot", "spcFirstLastPara", "vertOverflow",
					"horzOverflow", "vert", "wrap", "lIns", "tIns", "rIns",
					"bIns", "anchor", "anchorCtr", };
			for (String s : vs) {
				if (XmlHelper.hasAttribute(bodyPr, s)) {
					h.put(s, XmlHelper.getAttribute(bodyPr, s));
				}
			}
		}
	}

	/**
	 * Case-insensitive mapping: horz 0, wordArtVert and wordArtVertRtl 1, vert270 2, eaVert,
	 * mongolianVert and vert 3; null or any other value gives 0.
	 */
	private int parseVertical(String s) {
		if (s != null) {
			if (s.equalsIgnoreCase("horz"))
				return 0;
			if (s.equalsIgnoreCase("wordArtVert"))
				return 1;
			if (s.equalsIgnoreCase("wordArtVertRtl"))
				return 1;
			if (s.equalsIgnoreCase("vert270"))
				return 2;
			if (s.equalsIgnoreCase("eaVert"))
				return 3;
			if (s.equalsIgnoreCase("mongolianVert"))
				return 3;
			if (s.equalsIgnoreCase("vert"))
				return 3;
		}
		return 0;
	}

	/**
	 * Case-insensitive mapping: t 0, ctr 1, b 2, just 3, dist 4; null or any other value gives 0,
	 * the same as t.
	 */
	private int parseAnchor(String s) {
		if (s != null) {
			if (s.equalsIgnoreCase("b"))
				return 2;
			if (s.equalsIgnoreCase("ctr"))
				return 1;
			if (s.equalsIgnoreCase("just"))
				return 3;
			if (s.equalsIgnoreCase("dist"))
				return 4;
			if (s.equalsIgnoreCase("t"))
				return 0;
		}
		return 0;
	}

	/**
	 * The lookup is by the prefixed tag a:defPPr, unlike the local-name lookup used for bodyPr.
	 */
	private void parseDefaultPPr(WrapLayout layout, Element elm, TextFormat box) {
		Element pPr = XmlHelper.getChildByTag(elm, "a:defPPr");
		if (pPr != null) {
			parseParagraphProps(layout, pPr, box);
		}
	}

	/**
	 * A missing algn resets the alignment to its default instead of keeping the copied value.
	 * rtl="1" gives reading order 2 and rtl="0" gives 1; a missing rtl leaves the order unchanged.
	 * defRPr changes the font only for title, label drawable and label list targets.
	 */
	private void parseParagraphProps(WrapLayout layout, Element pPr, TextFormat box) {
		// layout
		TextStyleData lp = layout.getTextStyle();
		// align
		if (XmlHelper.hasAttribute(pPr, "algn")) {
			String algn = XmlHelper.getAttribute(pPr, "algn");
			int code = parseAlign(algn);
			lp.setAlignment(code);
		} else {
			lp.setDefaultAlignment(true);// reset
		}
		// right-to-left
		if (XmlHelper.hasAttribute(pPr, "rtl")) {
			boolean rtl = XmlHelper.getBooleanAttribute(pPr, "rtl");
			lp.setReadingOrder(rtl ? 2 : 1);
		}
		// box default run properties
		Element defRPr = XmlHelper.getChildByTag(pPr, "a:defRPr");
		if (defRPr != null && box != null
				&& (box instanceof TitleTextFormat || box instanceof LabelDrawable || box instanceof LabelListProvider)) {
			Font fmt = box.getFont();
			parseRunProps(fmt, defRPr);
			// The font is read, changed in place by parseRunProps, and then set back on the box.
			box.setFont(fmt);
		}
	}

	/**
	 * Case-insensitive mapping: l 1, ctr 2, r 3, just and justLow 5, dist and thaiDist 7; null or
	 * any other value gives 0.
	 */
	private int parseAlign(String algn) {
		if (algn != null) {
			if (algn.equalsIgnoreCase("ctr"))
				return 2;
			if (algn.equalsIgnoreCase("just") || algn.equalsIgnoreCase("justLow"))
				return 5;
			if (algn.equalsIgnoreCase("dist") || algn.equalsIgnoreCase("thaiDist"))
				return 7;
			if (algn.equalsIgnoreCase("dist"))
				return 4;
			if (algn.equalsIgnoreCase("l"))
				return 1;
			if (algn.equalsIgnoreCase("r"))
				return 3;
		}
		return 0;
	}

	/**
	 * When the layout has no text yet, a fresh RichString and FormatRuns are made; otherwise the
	 * layout content is cast to RichString and continued after a newline. So paragraphs "A" and
	 * "B" give "A\nB". A null item ends the whole loop.
	 */
	private void parseParagraphs(WrapLayout layout, Element elm, TextFormat box) {
		NodeList pList = XmlHelper.getChildrenByTag(elm, "a:p");
		if (pList != null) {
			for (int i = 0; i < pList.getLength(); i++) {
				Element p = (Element) pList.item(i);
				if (p == null) {
					return;
				}
				// create new paragraph
				String oldText = layout.getText();
				FormatRuns runs = null;
				RichString str = null;
				if (oldText == null || oldText.length() == 0) {
					str = new RichString();
					runs = new FormatRuns();
				} else {
					str = (RichString) layout.getContent();
					runs = str.runs;
					// add \n
					str.append("\n");
				}
				// get paragraphs
				NodeList nodeList = p.getChildNodes();
				int count = nodeList.getLength();
				// loop through nodes
				for (int j = 0; j < count; j++) {
					// Text and comment nodes between the elements are skipped.
					if (!(nodeList.item(j) instanceof Element)) {
						continue;
					}
					Element elem = (Element) nodeList.item(j);
					String name = elem.getLocalName();
					// handle nodes
					if (name.equals("br")) {// line break
						str.append("\n");
					} else if (name.equals("pPr")) {// paragraph properties
						// if default prop done or imported, ignore current
						// settings
						if (this.paragraphPropsDone == false) {
							parseParagraphProps(layout, elem, box);
							this.paragraphPropsDone = true;
						}
					} else if (name.equals("r")) {// regular run
						// Both r and fld append text and add a format run that starts at the
						// offset before the append.
						parseRun(str, elem, runs);
					} else if (name.equals("fld")) {// text field
						parseField(str, elem, runs);
					} else if (name.equals("defRPr")) {// list styles
						// Unlike the defRPr under defPPr, this one does not apply to label list
						// targets.
						Element pPr = elem;
						// box default run properties
						if (pPr != null && box != null
								&& (box instanceof TitleTextFormat || box instanceof LabelDrawable)) {
							Font fmt = box.getFont();
							parseRunProps(fmt, pPr);
							box.setFont(fmt);
						}
					}
				}
				// assign runs
				str.runs = runs;
				// add run to layout
				layout.setText(str);
				//
				if (!runs.isEmpty()) {
					// Runs are only passed to the layout when at least one r or fld element was
					// read.
					layout.setRuns(runs);
				}
			}
		}
	}

	/**
	 * Set once the first pPr of a parse is applied; read by parseParagraphs and parseParagraph,
	 * and cleared by both public entry points.
	 */
	private boolean paragraphPropsDone;
	private boolean listPropsDone;
	private boolean defPropsDone;

	/**
	 * Only the attributes present are written, so fmt keeps its other values. sz is in hundredths
	 * of a point and the height in twentieths: sz="1100" gives 11.0 * 20 = 220. When sz is
	 * missing, "sz" is stored with an empty value as a marker.
	 */
	private void parseRunProps(Font fmt, Element rPr) {
		// bold
		if (XmlHelper.hasAttribute(rPr, "b")) {
			boolean bold = XmlHelper.getBooleanAttribute(rPr, "b");
			fmt.setBold(bold);
		}
		// italic
		if (XmlHelper.hasAttribute(rPr, "i")) {
			boolean italic = XmlHelper.getBooleanAttribute(rPr, "i");
			fmt.setItalic(italic);
		}
		// enable strikethrough
		if (XmlHelper.hasAttribute(rPr, "strike")) {
			String strike = XmlHelper.getAttribute(rPr, "strike");
			// Any value other than noStrike, such as sngStrike, turns strikeout on.
			fmt.setStrikeout(!strike.equalsIgnoreCase("noStrike"));
		}
		// font size
		boolean fsMissing = false;
		if (XmlHelper.hasAttribute(rPr, "sz")) {
			int size = XmlHelper.getIntAttribute(rPr, "sz");
			fmt.setHeight((short) (size / 100.0 * (double)20));
		} else {
			// sz missing, just in paragraph properties
			// if runs existed, just keep try next sz
			fsMissing = true;
		}
		// underline
		if (XmlHelper.hasAttribute(rPr, "u")) {
			String underline = XmlHelper.getAttribute(rPr, "u");
			// Any value other than none turns underline on.
			fmt.setUnderline(!underline.equalsIgnoreCase("none"));
		}
		// solid fill
		Element solidFill = XmlHelper.getChildByTag(rPr, "a:solidFill");
		if (solidFill != null) {
			parseSolidFill(fmt, solidFill);
		}
		// latin
		Element latin = XmlHelper.getChildByTag(rPr, "a:latin");
		if (latin != null) {
			parseFontFace(fmt, latin);
		}
		// east asian
		Element ea = XmlHelper.getChildByTag(rPr, "a:ea");
		// ea and cs faces apply only when there is no latin child; when both are present, cs is
		// applied last and its name stands.
		if (ea != null && latin == null) {
			parseFontFace(fmt, ea);
		}
		// complex script
		Element cs = XmlHelper.getChildByTag(rPr, "a:cs");
		if (cs != null && latin == null) {
			parseFontFace(fmt, cs);
		}
		// map other run props
		HashMap h = fmt.getProperties();
		String[] vs = { "kern", "cap", "spc", "normalizeH", "baseline", };
		for (String s : vs) {
			if (XmlHelper.hasAttribute(rPr, s)) {
				h.put(s, XmlHelper.getAttribute(rPr, s));
			}
		}
		// map others
		for (String s : new String[] { "a:effectLst", "a:latin", "a:ea", "a:cs", }) {
			Element child = XmlHelper.getChildByTag(rPr, s);
			if (child != null) {
				h.put(s, toXmlString(child));
			}
		}
		// size not configured
		if (fsMissing) {
			h.put("sz", "");
		}
	}

	/**
	 * Serialises the element with a default JAXP Transformer and drops everything up to the end of
	 * the XML declaration. On any exception it prints the stack trace and returns null, and that
	 * null is what callers put in the map.
	 */
	private String toXmlString(Element elm) {
		try {
			StringWriter sw = new StringWriter();
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer tx = fac.newTransformer();
			DOMSource source = new DOMSource(elm);
			StreamResult result = new StreamResult(sw);
			tx.transform(source, result);
			String xml = sw.toString();
			int pos = xml.indexOf("?>");// remove xml statement
			xml = xml.substring(pos + 2);
			return xml;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private void parseSolidFill(Font fmt, Element solidFill) {
		ColorReader parser = new ColorReader();
		// The colour is resolved by ColorReader against the font resolver part and the workbook.
		fmt.setColor(parser.read(solidFill, this.fontResolver, this.context));
	}

	/**
	 * typeface and charset are each applied only when present.
	 */
	private void parseFontFace(Font fmt, Element elm) {
		if (XmlHelper.hasAttribute(elm, "typeface")) {
			String typeface = XmlHelper.getAttribute(elm, "typeface");
			fmt.setFontName(typeface);
		}
		if (XmlHelper.hasAttribute(elm, "charset")) {
			int charset = XmlHelper.getIntAttribute(elm, "charset");
			fmt.setCharset(charset);
		}
	}

	private void parseRun(RichString str, Element elm, FormatRuns runs) {
		// The offset is taken before the text is appended, so the run format starts at this run's
		// first character.
		int start = str.length();
		// text
		Element t = XmlHelper.getChildByTag(elm, "a:t");
		if (t != null) {
			String sb = XmlHelper.getText(t);
			str.append(sb);
		}
		// formats
		Element rPr = XmlHelper.getChildByTag(elm, "a:rPr");
		FontFormat defFmt = this.context.getFontDefault();
		// The format starts from the workbook's default font, overlaid with getFontDefault, and
		// rPr then adjusts it through a Font wrapper.
		FontFormat inputFmt = new FontFormat(this.context.getDefaultFont());
		inputFmt.copyFrom(defFmt);
		if (rPr != null) {
			parseRunProps(inputFmt.wrap((AbstractLabelCopy) null), rPr);
		}
		FontFormat fmt = this.context.copyFont(inputFmt);
		// The first run is added without an offset and later runs at their start: runs "Hi" and "
		// there" get formats at 0 and 2.
		if (runs.getCount() == 0) {
			runs.add(fmt);
		} else {
			runs.addAt(fmt, start);
		}
	}

	private void parseField(RichString str, Element elm, FormatRuns runs) {
		String sb = "";
		// begin
		int start = str.length();
		// type
		String type = "";// type can be undefined
		if (XmlHelper.hasAttribute(elm, "type")) {
			type = XmlHelper.getAttribute(elm, "type");
			// The field type is written into the text before the field's own text: type "slidenum"
			// with text "3" gives "_(slidenum_)3". A field without a type adds only its text.
			str.append("_(" + type + "_)");
		}
		// text
		Element t = XmlHelper.getChildByTag(elm, "a:t");
		if (t != null) {
			String val = XmlHelper.getText(t);
			str.append(val);
		}
		// formats
		Element rPr = XmlHelper.getChildByTag(elm, "a:rPr");
		// The format is built the same way as in parseRun and is added at the offset taken before
		// the field's text.
		FontFormat defFmt = this.context.getFontDefault();
		FontFormat inputFmt = new FontFormat(this.context.getDefaultFont());
		inputFmt.copyFrom(defFmt);
		if (rPr != null) {
			parseRunProps(inputFmt.wrap((AbstractLabelCopy) null), rPr);
		}
		FontFormat fmt = this.context.copyFont(inputFmt);
		if (runs.getCount() == 0) {
			runs.add(fmt);
		} else {
			runs.addAt(fmt, start);
		}
	}

	/**
	 * Unlike applyTextBody, the default font comes from defFmt, the font goes to the target, and
	 * the defRPr details are recorded on box. The flags are cleared before the style and text are
	 * copied back.
	 */
	public void applyParagraph(ChartFrame box,
			FontFormat defFmt, TextFormat target, Element elm) {
		WrapLayout layout = new WrapLayout();
		layout.getTextStyle().copy(target.getTextStyle(), null);
		parseBodyPr(layout.getTextStyle(), elm);
		parseParagraph(box, defFmt, target, layout, elm);
		//
		this.paragraphPropsDone = false;
		this.listPropsDone = false;
		this.defPropsDone = false;
		//
		TextStyleData props = layout.getTextStyle();
		target.getTextStyle().copy(props, null);
		target.setText(layout.getText());
	}

	/**
	 * Only the first p child is read, and none of its r or fld children are, so a fresh paragraph
	 * adds no text and no runs to the layout.
	 */
	private void parseParagraph(ChartFrame box, FontFormat defFmt,
			TextFormat target, WrapLayout layout, Element elm) {
		Element p = XmlHelper.getChildByName(elm, "p");
		if (p != null) {
			// create new paragraph
			String oldText = layout.getText();
			RichString str = null;
			FormatRuns runs = null;
			if (oldText == null || oldText.length() == 0) {
				str = new RichString();
				runs = new FormatRuns();
			} else {
				str = (RichString) layout.getContent();
				runs = str.runs;
				// add \n
				str.append("\n");
			}
			// layout props
			TextStyleData props = layout.getTextStyle();
			// get paragraph properties
			Element pPr = XmlHelper.getChildByName(p, "pPr");
			// Shares the flag with parseParagraphs, so this pPr is skipped if an earlier pPr was
			// applied in the same parse.
			if (this.paragraphPropsDone == false) {
				// algn
				if (XmlHelper.hasAttribute(pPr, "algn")) {
					int align = parseAlign(XmlHelper.getAttribute(pPr, "algn"));
					props.setAlignment(align);
				} else {
					props.setDefaultAlignment(true);// reset
				}
				// rtl
				if (XmlHelper.hasAttribute(pPr, "rtl")) {
					boolean rtl = XmlHelper.getBooleanAttribute(pPr, "rtl");
					props.setReadingOrder(rtl ? 2 : 1);
				}
				// run props
				Element defRPr = XmlHelper.getChildByName(pPr, "defRPr");
				if (defRPr != null) {
					// The font starts as the workbook default overlaid with defFmt, then
					// parseRunDefaults applies defRPr to it before it is set on the target.
					FontFormat inputFmt = new FontFormat(this.context.getDefaultFont());
					inputFmt.copyFrom(defFmt);
					Font fmt = inputFmt.wrap((AbstractLabelCopy) null);
					parseRunDefaults(box, fmt, defRPr);
					target.setFont(fmt);
				}
				this.paragraphPropsDone = true;
			}
			// only the first paragraph is applicable
			str.runs = runs;
			layout.setText(str);
			//
			if (!runs.isEmpty()) {
				layout.setRuns(runs);
			}
		}
	}

	/**
	 * textOptions slots: 0 is sz in hundredths, 1 bold, 2 italic, 3 underline, 4 strike, 5 kern, 6
	 * spc, 7 baseline. Flag bits 0x0001 to 0x0080 mark which slots were read, since an unset slot
	 * is also 0. 0x0100 marks solid fill and 0x0200 marks latin.
	 */
	private void parseRunDefaults(ChartFrame box, Font fmt, Element defRPr) {
		// Besides setting fmt, this records every value found on box: textOptions, formatFlags, a
		// solid fill as box.fillColor instead of the font colour, and raw strings in the box
		// attribute map. For sz="1400" b="1", slots 0 and 1 hold 1400 and 1 and the flags are
		// 0x0003. Both arrays are replaced on each call, so earlier values are lost.
		HashMap h = box.getAttributes();
		int[] sizeProps = new int[10];
		int flags = 0;
		// font size
		if (XmlHelper.hasAttribute(defRPr, "sz")) {
			int size = XmlHelper.getIntAttribute(defRPr, "sz");
			// sz="1400" gives 14.0 * 20 = 280 twentieths of a point.
			fmt.setHeight((short) (size / 100.0 * (double)20));
			sizeProps[0] = size;
			flags = flags | 0x0001;// font size
		}
		// bold
		if (XmlHelper.hasAttribute(defRPr, "b")) {
			boolean bold = XmlHelper.getBooleanAttribute(defRPr, "b");
			fmt.setBold(bold);
			sizeProps[1] = bold ? 1 : 0;
			flags = flags | 0x0002;// bold
		}
		// italic
		if (XmlHelper.hasAttribute(defRPr, "i")) {
			boolean italic = XmlHelper.getBooleanAttribute(defRPr, "i");
			fmt.setItalic(italic);
			sizeProps[2] = italic ? 1 : 0;
			flags = flags | 0x0004;// italic
		}
		// underline
		if (XmlHelper.hasAttribute(defRPr, "u")) {
			String underline = XmlHelper.getAttribute(defRPr, "u");
			boolean val = !underline.equalsIgnoreCase("none");
			fmt.setUnderline(val);
			sizeProps[3] = val ? 1 : 0;
			flags = flags | 0x0008;// underline
			h.put("u", underline);
		}
		// enable strikethrough
		if (XmlHelper.hasAttribute(defRPr, "strike")) {
			String strike = XmlHelper.getAttribute(defRPr, "strike");
			boolean val = !strike.equalsIgnoreCase("noStrike");
			fmt.setStrikeout(val);
			sizeProps[4] = val ? 1 : 0;
			flags = flags | 0x0010;// strike
			h.put("strike", strike);
		}
		// kern
		if (XmlHelper.hasAttribute(defRPr, "kern")) {
			int kern = XmlHelper.getIntAttribute(defRPr, "kern");
			sizeProps[5] = kern;
			flags = flags | 0x0020;// kern
		}
		// spc
		if (XmlHelper.hasAttribute(defRPr, "spc")) {
			int spc = XmlHelper.getIntAttribute(defRPr, "spc");
			sizeProps[6] = spc;
			flags = flags | 0x0040;// spc
		}
		// baseline
		if (XmlHelper.hasAttribute(defRPr, "baseline")) {
			int baseline = XmlHelper.getIntAttribute(defRPr, "baseline");
			sizeProps[7] = baseline;
			flags = flags | 0x0080;// baseline
		}
		// solid fill
		Element solidFill = XmlHelper.getChildByTag(defRPr, "a:solidFill");
		if (solidFill != null) {
			ColorReader parser = new ColorReader();
			box.fillColor = parser.read(solidFill, this.fontResolver, this.context);
			flags = flags | 0x0100;// solidfill
		}
		// latin/typeface
		Element latin = XmlHelper.getChildByTag(defRPr, "a:latin");
		if (latin != null) {
			if (XmlHelper.hasAttribute(latin, "typeface")) {
				String typeface = XmlHelper.getAttribute(latin, "typeface");
				fmt.setFontName(typeface);
				// The key "latin" holds only the typeface name; the key "a:latin" stored below
				// holds the whole element as XML.
				h.put("latin", typeface);
			}
			if (XmlHelper.hasAttribute(latin, "charset")) {
				int charset = XmlHelper.getIntAttribute(latin, "charset");
				fmt.setCharset(charset);
			}
			flags = flags | 0x0200;// latin
		}
		// set props
		box.textOptions = sizeProps;
		box.formatFlags = flags;
		// others
		String[] vs = { "kern", "cap", "spc", "normalizeH", "baseline", };
		for (String s : vs) {
			if (XmlHelper.hasAttribute(defRPr, s)) {
				h.put(s, XmlHelper.getAttribute(defRPr, s));
			}
		}
		// others
		for (String s : new String[] { "a:effectLst", "a:latin", "a:ea", "a:cs", }) {
			Element child = XmlHelper.getChildByTag(defRPr, s);
			if (child != null) {
				h.put(s, toXmlString(child));
			}
		}
		int sizeMask = 0x03ff;
	}
}
