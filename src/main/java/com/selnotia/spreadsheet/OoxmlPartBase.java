/*
 * Gives the readers and writers of a spreadsheet package the helpers they share, and one instance
 * is built per package and workbook. Reading starts from the content types and relationships
 * parts, loads run properties and colors into fonts, and keeps parts it does not model as bytes in
 * the workbook's custom data so they can be copied back on writing. Writing draws on the counters
 * and lookup tables held here to name new parts, and on internKey to give every differential
 * format a dense index. Name generation, custom data and the format index are per-instance state,
 * so results depend on the order of calls.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.ConstBase;
import com.selnotia.util.Const;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Uuid;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlEscaper;
import com.selnotia.util.XmlWriter;
import com.selnotia.style.ColorUtil;
import com.selnotia.style.FontFormat;
import com.selnotia.style.RgbColor;
import com.selnotia.style.ThemeColor;
import com.selnotia.drawing.Person;
import com.selnotia.drawing.PersonList;
import com.selnotia.drawing.ThreadedComment;
import com.selnotia.drawing.ThreadedCommentThread;
import com.selnotia.enums.DatePeriod;
import com.selnotia.formula.AddinFunctionRef;
import com.selnotia.formula.CommentShape;
import com.selnotia.formula.ExternalBook;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.rules.ConnectionInfo;
import com.selnotia.rules.OleLinkType;
import com.selnotia.l.condition.CfContext;
import com.selnotia.l.condition.CfRule;
import com.selnotia.l.condition.RuleKind;
import com.selnotia.l.condition.RuleSet;
import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.opc.XmlHelper;
import com.selnotia.ss.pivot.WorkbookSheet;
import com.selnotia.ss.pivot.PivotField2;
import com.selnotia.ss.pivot.PivotItem2;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.PivotTableWriter;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import com.selnotia.ss.Workbook;

/**
 * Common base class for the OOXML part-reader/writer hierarchy.
 */
public abstract class OoxmlPartBase {

    /**
     * Package that every part here is read from and written to; part names passed to it are used
     * both with and without a leading slash, as each call shows.
     */
    PackageStore packageStore;
    /**
     * Built in the constructor from this instance, so the drawing writer shares the counters and
     * path tables below.
     */
    SheetDrawingWriter partWriter;

    /**
     * Rectangle of cells found by collectBlocks, numbered in the order blocks are found; its
     * RangeBuilder.Entry callbacks do nothing and getEntryType gives null.
     */
    protected static final class BlockRange extends CellRange2 implements RangeBuilder.Entry {
        /**
         * Starts at 0 on every collectBlocks call because that method restarts its counter.
         */
        final int blockIndex;

        BlockRange(int blockIndex, int firstRow, int firstCol, int lastRow, int lastCol) {
            super(firstRow, firstCol, lastRow, lastCol);
            this.blockIndex = blockIndex;
        }

        public RangeBuilder.Entry.Type getEntryType() {
            return null;
        }

        public void addedTo(com.selnotia.style.GridIndex index) {
        }

        public void removedFrom(com.selnotia.style.GridIndex index) {
        }
    }

    /**
     * Row 0 holds the entity for the character at the same column in row 1; escapeXml and
     * escapeXmlAttribute find a character in row 1 and write row 0 at that index, so both rows
     * must keep the same order and length.
     */
    private static final String[][] XML_ESCAPES = new String[][]{
            {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"},
            {"&", "<", ">", "'", "\""}
    };

    // ---------------------------------------------------------------------
    // Inner types
    // ---------------------------------------------------------------------

    public enum PackageElementKind {
        /**
         * Element names that readRelationships and readContentTypes hand to the XmlReader factory
         * as the tag enum; each name must match the XML element exactly for the reader to report
         * it.
         */
        Relationship,
        Default,
        Override
    }

    /**
     * Attribute names for those elements: Type, Id, Target and TargetMode belong to Relationship,
     * PartName and ContentType to Override, Extension and ContentType to Default.
     */
    public enum PackageAttribute {
        Type,
        Id,
        Target,
        TargetMode,
        PartName,
        ContentType,
        Extension
    }

    /**
     * StringWriter that pushes its buffer to out as UTF-8 after more than 1000 write(String)
     * calls, which keeps memory small for long parts; only this overload counts, and text written
     * after the last push stays in the buffer for the caller to take.
     */
    class FlushingStringWriter extends StringWriter {
        OutputStream out;
        int written;

        @Override
        public void write(String str) {
            super.write(str);
            // The counter counts calls, not characters, so one huge string and one tag each count
            // once.
            ++written;
            if (written > 1000) {
                try {
                    // Reset before writing, so the count restarts even when the write below fails.
                    written = 0;
                    // Length is taken first so the delete removes exactly the characters that
                    // toString sent.
                    int len = getBuffer().length();
                    out.write(toString().getBytes("UTF-8"));

                    getBuffer().delete(0, len);
                } catch (Exception e) {
                    // StringWriter.write(String) declares no IOException, so failures are wrapped
                    // unchecked; only the message of the cause is kept.
                    throw new RuntimeException(e.getMessage());
                }
            }
        }

        FlushingStringWriter(OutputStream out) {
            this.out = out;
        }
    }

    class ExternalPartInfo {
        CellRange2[] cells;
        String name;
        int index;
        String formula;
        String label;
        String ref;
        int count;
    }

    /**
     * A range of a protected sheet that users may edit: its flags, its cells and its title.
     */
    public static class ProtectedRange {
        public short flags;
        public CellRange2[] ranges;
        public String name;
    }

    /**
     * Holder for a part's index, name, content type and relationship; hidden starts false.
     */
    class PartEntry {
        int index;
        String name;
        String contentType;
        Relationship relationship;
        boolean hidden = false;
    }

    /**
     * Key compared through ConstBase: five size and color slots plus bold and italic; compare only
     * tells equal (0) from different (1), it gives no order.
     */
    class StyleKey extends ConstBase {
        public boolean bold;
        public boolean italic;
        public RgbColor[] colors;
        public int[] sizes;

        StyleKey() {
            // Every slot starts filled, sizes at 0 and colors as RgbColor(0), so compare never
            // meets a null unless a caller replaces a slot.
            sizes = new int[5];
            colors = new RgbColor[5];
            colors[0] = new RgbColor(0);
            colors[1] = new RgbColor(0);
            colors[2] = new RgbColor(0);
            colors[3] = new RgbColor(0);
            colors[4] = new RgbColor(0);
        }

        @Override
        public int compare(Const o) {
            StyleKey key = (StyleKey) o;
            int[] otherSizes = key.sizes;
            RgbColor[] otherColors = key.colors;
            // All five size and color pairs must match slot by slot, then both style flags;
            // equalsColor decides color equality.
            boolean result = (this.sizes[0] == otherSizes[0] && this.colors[0].equalsColor(otherColors[0])
                    && this.sizes[1] == otherSizes[1] && this.colors[1].equalsColor(otherColors[1])
                    && this.sizes[2] == otherSizes[2] && this.colors[2].equalsColor(otherColors[2])
                    && this.sizes[3] == otherSizes[3] && this.colors[3].equalsColor(otherColors[3])
                    && this.sizes[4] == otherSizes[4] && this.colors[4].equalsColor(otherColors[4])
                    && this.bold == key.bold && this.italic == key.italic);
            // 1 is returned whichever key would sort higher, so this compare cannot be used to
            // sort.
            return result ? 0 : 1;
        }
    }

    /**
     * Key for a gradient fill: a row index, two colors and the shading settings that
     * applyGradientAngle fills in.
     */
    class GradientFillKey extends ConstBase {
        int rowIndex;
        RgbColor fillForeground = new RgbColor(0);
        RgbColor fillBackground = new RgbColor(0);
        public int shadingVariant;
        public int shadingAngle;

        @Override
        public int compare(Const o) {
            GradientFillKey key = (GradientFillKey) o;
            // Two keys with rowIndex 0 count as equal whatever their colors or shading, so
            // default-built keys always match each other.
            if (key.rowIndex == 0 && this.rowIndex == 0) {
                return 0;
            }

            // Otherwise the row, both colors and both shading values must all match.
            return this.rowIndex == key.rowIndex
                    && this.fillForeground.equalsColor(key.fillForeground)
                    && this.fillBackground.equalsColor(key.fillBackground)
                    && this.shadingVariant == key.shadingVariant
                    && this.shadingAngle == key.shadingAngle
                    ? 0 : 1;
        }

        /**
         * Leaves rowIndex at 0 and both colors as RgbColor(0), so such keys fall under the
         * rowIndex 0 rule in compare.
         */
        GradientFillKey() {
        }

        /**
         * Colors are stored by reference; later changes to the passed objects show up in this key.
         */
        GradientFillKey(int rowIndex, RgbColor foreground, RgbColor background) {
            this.rowIndex = rowIndex;
            this.fillForeground = foreground;
            this.fillBackground = background;
        }
    }

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    Workbook workbook;
    /**
     * Override content types by part name, set by readContentTypes and looked up first by
     * findContentType.
     */
    Relationships contentTypes;
    /**
     * Default content types by extension, used by findContentType when no override matches.
     */
    Relationships defaultContentTypes;
    /**
     * Created by the first collectBlocks call and cleared by each later one, so it holds the
     * blocks of the last sheet scanned.
     */
    RangeBuilder blockRanges;

    public HashMap properties = new HashMap();
    /**
     * Counters behind the next...Name methods; they start at 0 and only grow, so the first name of
     * each kind carries number 1.
     */
    int tableCount;
    int queryTableCount;
    int externalLinkCount;
    int customPropertyCount;
    int commentCount;
    int threadedCommentCount;
    public int drawingCount;
    /**
     * Maps the drawing number, as a decimal string, to its part path; nextDrawingName fills it and
     * currentDrawingName reads the entry for the current count.
     */
    public Hashtable drawingPaths = new Hashtable();
    int vmlDrawingCount;
    /**
     * Maps the VML drawing number, as a decimal string, to its path, filled by nextVmlDrawingName.
     */
    private Hashtable vmlDrawingPaths = new Hashtable();
    int imageCount;
    /**
     * Maps the image number, as a decimal string, to its media path, filled by nextImageName.
     */
    private Hashtable imagePaths = new Hashtable();
    /**
     * File names such as image3.png that nextImageName must not hand out again.
     */
    public ArrayList imageNames = new ArrayList();
    /**
     * The folder of the package that image parts are written to (see nextImageName).
     */
    public String mediaPrefix = "xl/media/";
    /**
     * Indexed directly by getSheetName, so it must be set before that is called.
     */
    public String[] sheetNames;
    public int reserved1;
    public int reserved2;
    public Hashtable pivotCaches = new Hashtable();
    public Hashtable namedRanges = new Hashtable();
    /**
     * The XML of the charts written so far, by relationship id, until their parts are stored.
     */
    public LinkedHashMap<String, java.io.StringWriter> chartWriters = new LinkedHashMap<String, java.io.StringWriter>();
    /**
     * The relationships of those charts' parts, by relationship id with a suffix for the part.
     */
    public HashMap<String, Relationships> chartRelationships = new HashMap<String, Relationships>();
    /**
     * The paths of the drawings that charts' user shapes are kept in, by drawing part name.
     */
    public HashMap<String, String> chartDrawingPaths = new HashMap<String, String>();
    /**
     * Differential formats in first-seen order with their index; internKey adds to it, collectKeys
     * clears it, and the LinkedHashMap keeps iteration order equal to index order.
     */
    public LinkedHashMap<FormatProperties, Integer> indexByKey = new LinkedHashMap();
    /**
     * Token text to replacement text for resolveTokens; while null, only "[0]" tokens are handled.
     */
    protected Hashtable replacements;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public OoxmlPartBase(PackageStore packageStore, Workbook workbook) {
        // The counters are set to zero explicitly, the same as their defaults.
        this.packageStore = packageStore;
        // This instance is handed out before the constructor ends, so SheetDrawingWriter must not
        // read fields set later here or in subclass constructors.
        this.partWriter = new SheetDrawingWriter(this, packageStore, workbook);
        this.workbook = workbook;
        this.tableCount = 0;
        this.queryTableCount = 0;
        this.externalLinkCount = 0;
        this.customPropertyCount = 0;
        this.commentCount = 0;
        this.threadedCommentCount = 0;
        this.drawingCount = 0;
        this.vmlDrawingCount = 0;
        this.imageCount = 0;
        this.reserved1 = 0;
        this.reserved2 = 0;
    }

    /**
     * Writes the whole package; each subclass gives its own format.
     */
    public abstract void writeParts() throws IOException, XlsException;

    /**
     * Returns the active theme's color scheme, or null by default.
     */
    public ThemeColorScheme getColorScheme() {
        // parseColor calls getColor on this result for any theme attribute, so a subclass that
        // reads theme colors must return a scheme here.
        return null;
    }

    /**
     * Reads the run properties (bold, italic, underline, size, font, color, ...) of an element into a font.
     */
    protected void applyRunProperties(Element element, FontFormat font) {
        // A null element leaves the font untouched, including its height, so the 200 default below
        // is applied only when an element is given.
        if (element == null) {
            return;
        }
        // Presence of b turns bold on; a val attribute can still turn it off.
        Element bpr = XmlHelper.getChild(element, "b");
        if (bpr != null) {
            boolean bryes = true;
            if (XmlHelper.hasAttribute(bpr, "val")) {
                bryes = XmlHelper.getBooleanAttribute(bpr, "val");
            }
            // Written only when b exists, so a missing b keeps the font's earlier bold value.
            font.bold = bryes;
        }

        bpr = XmlHelper.getChild(element, "i");
        if (bpr != null) {
            boolean biyes = true;
            if (XmlHelper.hasAttribute(bpr, "val")) {
                biyes = XmlHelper.getBooleanAttribute(bpr, "val");
            }
            font.italic = biyes;
        }

        // Any val other than "none", in any case, means underlined; a u without val also means
        // underlined.
        bpr = XmlHelper.getChild(element, "u");
        if (bpr != null) {
            boolean bryes = true;
            if (XmlHelper.hasAttribute(bpr, "val")) {
                String sv = XmlHelper.getAttribute(bpr, "val");
                // A val attribute that is present but gives null is treated as underlined.
                if ((sv == null) || (!sv.equalsIgnoreCase("none"))) {
                    bryes = true;
                } else {
                    bryes = false;
                }
            }
            font.underline = bryes;
            // Style 1 is set whenever u is present, even for val "none".
            font.underlineStyle = 1;
        }

        bpr = XmlHelper.getChild(element, "strike");
        if (bpr != null) {
            boolean biyes = true;
            if (XmlHelper.hasAttribute(bpr, "val")) {
                biyes = XmlHelper.getBooleanAttribute(bpr, "val");
            }
            font.strikeout = biyes;
        }

        // Escapement 2 for subscript, 1 for superscript and 0 for anything else, including
        // baseline or no val; superscript is true only for superscript.
        bpr = XmlHelper.getChild(element, "vertAlign");
        if (bpr != null) {
            String ca = null;
            if (XmlHelper.hasAttribute(bpr, "val")) {
                ca = XmlHelper.getAttribute(bpr, "val");
            }
            font.escapement = (ca != null) && (ca.equalsIgnoreCase("subscript")) ? 2 : (ca != null) && (ca.equalsIgnoreCase("superscript")) ? 1 : 0;
            font.superscript = (ca != null) && (ca.equalsIgnoreCase("superscript"));

        }

        // Presence alone turns shadow on; a val attribute is not read, and a missing element
        // leaves the flag as it was.
        bpr = XmlHelper.getChild(element, "shadow");
        if (bpr != null) {
            font.shadow = true;
        }

        // Size in points is stored in twentieths: sz 11 gives 220 and 10.5 gives 210; a missing sz
        // sets 200, an unparsable one leaves the height as it was.
        bpr = XmlHelper.getChild(element, "sz");
        if (bpr != null) {
            String _size = XmlHelper.getAttribute(bpr, "val");
            try {
                double d = Double.parseDouble(_size);
                // The cast truncates: 8.33 points gives 166.6 and is stored as 166.
                font.height = (int) (d * 20.0D);
            } catch (NumberFormatException ex) {
            }
        } else {
            font.height = 200;
        }

        // name is read before rFont, so rFont's value wins when both are present.
        bpr = XmlHelper.getChild(element, "name");
        if (bpr != null) {
            font.fontName = XmlHelper.getAttribute(bpr, "val");
        }

        bpr = XmlHelper.getChild(element, "rFont");
        if (bpr != null) {
            font.fontName = XmlHelper.getAttribute(bpr, "val");
        }

        // An unparsable charset leaves the font's earlier value.
        bpr = XmlHelper.getChild(element, "charset");
        if (bpr != null) {
            String _charset = XmlHelper.getAttribute(bpr, "val");
            try {
                font.charset = Integer.parseInt(_charset);
            } catch (NumberFormatException ex) {
            }
        }

        // On a NumberFormatException the font's color stays as it was and the stack trace is
        // printed.
        bpr = XmlHelper.getChild(element, "color");
        if (bpr != null)
            try {
                font.setColor(parseColor(bpr));
            } catch (NumberFormatException ex) {
                Exception nfe = ex;
                nfe.printStackTrace();
            }
    }

    /**
     * Parses a color element (auto, indexed, rgb, theme and tint attributes).
     */
    RgbColor parseColor(Element color) {
        int rgb = 0;
        int palIndex = 0;
        String auto = XmlHelper.getAttribute(color, "auto");
        String ix = XmlHelper.getAttribute(color, "indexed");
        String rgb_ = XmlHelper.getAttribute(color, "rgb");
        String theme = XmlHelper.getAttribute(color, "theme");
        String tint = XmlHelper.getAttribute(color, "tint");
        try {
            // auto returns before any other attribute is looked at.
            if (auto != null) {
                return new RgbColor(palIndex);
            }

            // indexed 64 and 65 become palette 0 and 1 through mapIndex; values above 65 use the
            // fallback 0.
            if (ix != null) {
                int index = Integer.parseInt(ix);
                palIndex = mapIndex(index, palIndex);
                return new RgbColor(palIndex);
            }

            // -1 marks that no explicit color has been seen; with no rgb, theme or tint the result
            // is RgbColor(-1, 0).
            rgb = -1;
            if (rgb_ != null) {
                // Parsed as long so an eight-digit ARGB such as FFFF0000 fits before the int cast
                // keeps all 32 bits.
                long xrgb = Long.parseLong(rgb_, 16);
                rgb = (int) xrgb;
                // The nearest palette entry is kept beside the exact color for consumers that need
                // an index.
                palIndex = workbook.getPalette().findNearestIndex(rgb, 8);
            }

            // theme replaces any rgb value; a null scheme from getColorScheme is dereferenced
            // here.
            if (theme != null) {
                int xtheme = Integer.parseInt(theme);
                rgb = getColorScheme().getColor(xtheme).getRGB();
                palIndex = workbook.getPalette().findNearestIndex(rgb, 8);
            }

            // The tint base is the explicit or theme color, or the palette color at palIndex when
            // neither was given.
            if (tint != null) {
                double xtint = Double.parseDouble(tint);
                double nTint = 1.0D - xtint;
                workbook.getPalette().getRed(palIndex);

                workbook.getPalette().getGreen(palIndex);

                workbook.getPalette().getBlue(palIndex);

                // Palette color at the current index, used only when rgb is still -1.
                int nRGB = workbook.getPalette().getColor(palIndex);

                if (rgb != -1) {
                    nRGB = rgb;
                }

                Color c = new Color(nRGB);

                // new Color(int) ignores the top byte and getRGB sets alpha to 255, so any alpha
                // from the rgb attribute is replaced here.
                Color newColor = tint(new Color(nRGB), xtint);
                rgb = newColor.getRGB();

                // The palette index is searched again for the tinted color.
                palIndex = workbook.getPalette().findNearestIndex(rgb, 8);
                return new RgbColor(rgb, palIndex);
            }

            // Reached only without tint, giving the rgb or theme color with its nearest palette
            // index.
            return new RgbColor(rgb, palIndex);
        } catch (NumberFormatException ex) {
            // After any bad number the color falls back to the palette index found so far.
            ex.printStackTrace();
        }

        return new RgbColor(palIndex);
    }

    /**
     * Replaces numeric "[n]" tokens: "[0]" is removed together with the following character,
     * other numbers are looked up in the replacement table.
     */
    String resolveTokens(String text) {
        // Scans left to right from from; the first bracket pair that is not numeric ends the scan,
        // so later numeric tokens are left as written.
        int from = 0;

        while (true) {
            int open = text.indexOf("[", from);
            // When no "[" is found the "]" search starts at from, and the open check below then
            // ends the loop.
            int close = text.indexOf("]", open != -1 ? open : from);

            String token = "";
            boolean numeric = false;
            if (open != -1 && close != -1 && open <= close) {
                try {
                    token = text.substring(open + 1, close);
                    // Parsed only to test the token; "-1" and "+2" also count as numeric.
                    Integer.parseInt(token);
                    numeric = true;
                } catch (NumberFormatException ex) {
                }
            }

            if (!numeric) {
                return text;
            }

            if (token.equalsIgnoreCase("0")) {
                // Removes "[0]" and the character after it: "a[0]xb" becomes "ab"; Math.min covers
                // a token at the end, so "ab[0]" becomes "ab".
                text = text.substring(0, open) + text.substring(Math.min(close + 2, text.length()));
                // This equals open, so the scan resumes where the token was.
                from = close - (close - open);
                continue;
            }

            // Without a table the first nonzero token stops the scan.
            if (replacements == null) {
                return text;
            }

            // The key is the token text as written, so "03" looks up "03", not "3".
            String replacement = (String) replacements.get(token);
            if (replacement == null) {
                return text;
            }

            // The brackets are kept around the replacement: "x[3]y" with 3 mapped to "A" becomes
            // "x[A]y".
            text = text.substring(0, open + 1) + replacement + text.substring(close);
            // Points at the closing bracket after the replacement, so a "[" inside the replacement
            // is never scanned again.
            from = close - (close - open) + replacement.length() + 1;
        }
    }

    /**
     * Returns the format properties at the given index; null by default.
     */
    public FormatProperties getNameAt(int index) {
        return null;
    }

    /**
     * Returns the number format at the given index; null by default.
     */
    public NumberFormatCode getFormatAt(int index) {
        return null;
    }

    /**
     * The view of the workbook that its first window shows; the default view of a workbook with no
     * window.
     */
    protected WorkbookViewInfo shownView() {
        // With several windows only window 0 is used.
        return workbook.getViewCount() > 0 ? workbook.getWindow(0).getViewInfo() : workbook.getDefaultView();
    }

    /**
     * Creates the part handler for the given format (1 selects the binary variant).
     */
    public static OoxmlPartBase create(PackageStore store, Workbook workbook, int format) {
        OoxmlPartBase reader = null;
        switch (format) {
            case 1:
                reader = new BiffSheetReader(store, workbook);
                break;
            default:
                reader = new WorkbookXmlReader(store, workbook);
        }
        return reader;
    }

    /**
     * Maps an indexed color to a palette index; 64 and 65 wrap to 0 and 1,
     * larger values give the fallback.
     */
    public static int mapIndex(int indexedColor, int legacyGray) {
        // 0..63 pass through unchanged, and so do negatives since only the upper bound is checked;
        // 64 gives 0, 65 gives 1 and 66 or more gives the fallback, so mapIndex(70, 8) is 8.
        int palIndex = indexedColor <= 63 ? indexedColor : (indexedColor <= 65 ? indexedColor - 64 : legacyGray);
        return palIndex;
    }

    /**
     * Maps the six direction names, spelled exactly as the keys, to 0..5; any other name makes
     * map.get return null and Integer.parseInt throw NumberFormatException.
     */
    public static int parseFillDirection(String variant) {
        HashMap map = new HashMap();
        map.put("Horizontal", "0");
        map.put("Vertical", "1");
        map.put("Diagonl_Up", "2");
        map.put("Diagonl_Down", "3");
        map.put("From_Corner", "4");
        map.put("From_Center", "5");
        return Integer.parseInt((String) map.get(variant));
    }

    /**
     * Returns the first value unless it is zero, then the second.
     */
    public static int orDefault(int palIndex, int rgb) {
        // orDefault(0, 64) is 64 and orDefault(5, 64) is 5.
        palIndex = palIndex == 0 ? rgb : palIndex;
        return palIndex;
    }

    /**
     * Writes one empty color element; the attribute chosen is theme with tint, then auto, then
     * indexed, then rgb, for example <color indexed="64" />.
     */
    public static void writeColorElement(StringWriter writer, String tagName, RgbColor color) {
        if (color.isIndexed()) {
            // An indexed color with index 0 is written as 64; the copy is a plain RgbColor, so an
            // indexed ThemeColor goes through the later branches.
            color = new RgbColor(color.getRgb(), orDefault(color.getIndex(), 64), color.isIndexed());
        }

        // Each branch opens its attribute value; the closing quote and "/>" are written once at
        // the end for all of them.
        writer.write("<" + tagName + " ");
        if (color instanceof ThemeColor) {
            ThemeColor themeColor = (ThemeColor) color;
            writer.write("theme=\"" + themeColor.getThemeIndex());
            // A tint of exactly 0 is left out.
            if (themeColor.getTint() != 0.0D) {
                writer.write("\" tint=\"" + themeColor.getTint());
            }
        } else if (color.isAuto()) {
            writer.write("auto=\"1");
        } else if (color.isIndexed()) {
            writer.write("indexed=\"" + color.getIndex());
        } else {
            // The rgb value is written in ColorUtil's hex form.
            writer.write("rgb=\"" + ColorUtil.toHex(color.getRgb()));
        }

        writer.write("\" />");
    }

    /**
     * Writes only an rgb attribute, whatever kind of color the value came from.
     */
    public static void writeRgbElement(StringWriter writer, String tagName, int rgb) {
        writer.write("<" + tagName + " rgb=\"" + ColorUtil.toHex(rgb) + "\" />");
    }

    /**
     * Same element as writeRgbElement, built through XmlWriter instead of a raw string.
     */
    public static void writeRgbNode(XmlWriter writer, String tagName, int rgb) {
        writer.startElement(tagName);

        writer.writeRawAttribute("rgb", ColorUtil.toHex(rgb));

        writer.endElement();
    }

    /**
     * Applies a tint factor to a color by changing its luminance.
     */
    public static Color tint(Color color, double factor) {
        DoubleVector3 vec = new DoubleVector3();
        toHsl(color, vec);
        if (factor < 0.0D) {
            // A negative factor darkens by scaling: luminance 200 with factor -0.25 becomes 150.
            vec.offsetY *= 1.0D + factor;
        }

        if (factor > 0.0D) {
            // A positive factor moves toward 255: luminance 100 with factor 0.5 becomes 50 + 127.5
            // = 177.5.
            vec.offsetY = vec.offsetY * (1.0D - factor) + (255.0D - 255.0D * (1.0D - factor));
        }

        return fromHsl(vec.offsetX, vec.offsetY, vec.offsetZ);
    }

    /**
     * Converts a color to hue, luminance and saturation on a 0..255 scale.
     */
    public static void toHsl(Color color, DoubleVector3 hsl) {
        hsl.offsetX = 0.0D;
        hsl.offsetY = 0.0D;
        hsl.offsetZ = 0.0D;
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        int min = Math.min(r, Math.min(g, b));
        int max = Math.max(r, Math.max(g, b));
        double deltaRGB = (double) (max - min);
        double sumRGB = (double) (max + min);
        // Luminance is (max + min) / 2 plus 0.5 for rounding: pure red gives (255 * 255 + 255) /
        // 510 = 128.
        hsl.offsetY = (sumRGB * 255.0D + 255.0D) / 510.0D;
        // Grays get saturation 0 and hue 170.
        if (max == min) {
            hsl.offsetZ = 0.0D;
            hsl.offsetX = 170.0D;
        } else {
            // Luminance 127 or below divides by the sum, above it by 510 minus the sum, so
            // saturation stays within 0..255.
            if (hsl.offsetY <= 127.0D) {
                hsl.offsetZ = (deltaRGB * 255.0D + sumRGB / 2.0D) / sumRGB;
            } else {
                hsl.offsetZ = (deltaRGB * 255.0D + (510.0D - sumRGB) / 2.0D) / (510.0D - sumRGB);
            }

            // Distance of each channel from the maximum, scaled to a 42-wide sixth of the hue
            // circle, with half a step added for rounding.
            double deltaR = ((max - r) * 42 + deltaRGB / 2.0D) / deltaRGB;
            double deltaG = ((max - g) * 42 + deltaRGB / 2.0D) / deltaRGB;
            double deltaB = ((max - b) * 42 + deltaRGB / 2.0D) / deltaRGB;
            // The strongest channel picks the third of the circle: red near 0, green near 85, blue
            // near 170.
            if (r == max) {
                hsl.offsetX = deltaB - deltaG;
            } else if (g == max) {
                hsl.offsetX = 85.0D + deltaR - deltaB;
            } else {
                hsl.offsetX = 170.0D + deltaG - deltaR;
            }

            // Wraps hue back into 0..255.
            if (hsl.offsetX < 0.0D) {
                hsl.offsetX += 255.0D;
            }

            if (hsl.offsetX > 255.0D) {
                hsl.offsetX -= 255.0D;
            }
        }

        // Clamps saturation and luminance into 0..255.
        if (hsl.offsetZ < 0.0D) {
            hsl.offsetZ = 0.0D;
        }

        if (hsl.offsetZ > 255.0D) {
            hsl.offsetZ = 255.0D;
        }

        if (hsl.offsetY < 0.0D) {
            hsl.offsetY = 0.0D;
        }

        if (hsl.offsetY > 255.0D) {
            hsl.offsetY = 255.0D;
        }

    }

    /**
     * Inverse of toHsl on the same scales; zero saturation gives a gray with all three channels
     * equal to the truncated luminance.
     */
    public static Color fromHsl(double hue, double lum, double sat) {
        int blue;
        int red;
        int green;
        if (sat == 0.0D) {
            blue = (int) (lum * 255.0D / 255.0D);
            red = blue;
            green = blue;
        } else {
            double m2;
            if (lum <= 127.0D) {
                // m2 is the upper bound of the channel range, found by separate formulas below and
                // above half luminance, each with +127 for rounding.
                m2 = (lum * (255.0D + sat) + 127.0D) / 255.0D;
            } else {
                m2 = lum + sat - (lum * sat + 127.0D) / 255.0D;
            }

            // m1 is the lower bound, placed symmetrically around the luminance.
            double m1 = 2.0D * lum - m2;
            // Red and blue take the hue shifted by one third, +85 and -85, and each channel is
            // rounded with +127 before dividing by 255.
            red = (int) ((hueToRgb(m1, m2, hue + 85.0D) * 255.0D + 127.0D) / 255.0D);
            green = (int) ((hueToRgb(m1, m2, hue) * 255.0D + 127.0D) / 255.0D);
            blue = (int) ((hueToRgb(m1, m2, hue - 85.0D) * 255.0D + 127.0D) / 255.0D);
        }

        // A channel outside 0..255 is set to 255, not to the nearer bound, so -1 also becomes 255.
        if (red > 255 || red < 0) {
            red = 255;
        }

        if (green > 255 || green < 0) {
            green = 255;
        }

        if (blue > 255 || blue < 0) {
            blue = 255;
        }

        return new Color(red, green, blue);

    }

    /**
     * Hue is wrapped once into 0..255; the value rises from m1 to m2 below 42, stays at m2 up to
     * 127, falls back between 127 and 170 and is m1 after that.
     */
    public static double hueToRgb(double m1, double m2, double hue) {
        if (hue < 0.0D) {
            hue += 255.0D;
        }

        if (hue > 255.0D) {
            hue -= 255.0D;
        }

        if (hue < 42.0D) {
            return m1 + ((m2 - m1) * hue + 21.0D) / 42.0D;
        } else if (hue < 127.0D) {
            return m2;
        } else {
            return hue < 170.0D ? m1 + ((m2 - m1) * (170.0D - hue) + 21.0D) / 42.0D : m1;
        }
    }

    /**
     * Resolves a relative part path against a base directory.
     */
    public static String resolvePartPath(String base, String relative) {
        // base must not be empty; one trailing slash is dropped so each "../" removes exactly one
        // folder.
        if (base.charAt(base.length() - 1) == '/') {
            base = base.substring(0, base.length() - 1);
        }

        // "../media/image1.png" against "xl/worksheets/" gives base "xl" and then
        // "xl/media/image1.png"; when base has no slash left, the remaining "../" stay in the
        // result.
        while (relative.startsWith("../")) {
            int slash = base.lastIndexOf(47);
            if (slash < 0) {
                break;
            }

            relative = relative.substring(3);
            base = base.substring(0, slash);
        }

        // A path starting with "/" ignores base and loses its slash: "/xl/a.xml" gives "xl/a.xml".
        if (!relative.startsWith("/")) {
            relative = base + "/" + relative;
        } else {
            relative = relative.substring(1, relative.length());
        }

        return relative;
    }

    public static String resolveXlPath(String path) {
        // The base keeps its trailing slash, so the first "../" only trims it: "../drawings/d.xml"
        // gives "/xl/drawings/d.xml", while "../../a.xml" gives "/a.xml".
        String base = "/xl/";

        while (path.startsWith("../")) {
            int slash = base.lastIndexOf(47);
            if (slash < 0) {
                break;
            }

            path = path.substring(3);
            base = base.substring(0, slash);
        }

        String result;
        // An absolute path is returned unchanged, keeping its leading slash, unlike
        // resolvePartPath.
        if (!path.startsWith("/")) {
            result = base + "/" + path;
        } else {
            result = path;
        }

        return result;
    }

    /**
     * Sets the fill direction and shading variant for a gradient angle.
     */
    public void applyGradientAngle(GradientFillKey key, double angle) {
        // Only the eight exact angles below are handled; any other angle leaves the key unchanged.
        // Angles 0, 45, 90 and 135 use variant 1, and the opposite angles 180, 225, 270 and 315
        // use the same directions with variant 2.
        if (angle == 90.0D) {
            key.shadingAngle = parseFillDirection("Horizontal");
            key.shadingVariant = parseShadingVariant("ShadingVariants_1");
        } else if (angle == 135.0D) {
            key.shadingAngle = parseFillDirection("Diagonl_Down");
            key.shadingVariant = parseShadingVariant("ShadingVariants_1");
        } else if (angle == 0.0D) {
            key.shadingAngle = parseFillDirection("Vertical");
            key.shadingVariant = parseShadingVariant("ShadingVariants_1");
        } else if (angle == 45.0D) {
            key.shadingAngle = parseFillDirection("Diagonl_Up");
            key.shadingVariant = parseShadingVariant("ShadingVariants_1");
        } else if (angle == 180.0D) {
            key.shadingAngle = parseFillDirection("Vertical");
            key.shadingVariant = parseShadingVariant("ShadingVariants_2");
        } else if (angle == 225.0D) {
            key.shadingAngle = parseFillDirection("Diagonl_Up");
            key.shadingVariant = parseShadingVariant("ShadingVariants_2");
        } else if (angle == 270.0D) {
            key.shadingAngle = parseFillDirection("Horizontal");
            key.shadingVariant = parseShadingVariant("ShadingVariants_2");
        } else if (angle == 315.0D) {
            key.shadingAngle = parseFillDirection("Diagonl_Down");
            key.shadingVariant = parseShadingVariant("ShadingVariants_2");
        }
    }

    /**
     * "ShadingVariants_1" to "ShadingVariants_4" give 1 to 4; any other name makes map.get return
     * null and Integer.parseInt throw NumberFormatException.
     */
    public static int parseShadingVariant(String variant) {
        HashMap map = new HashMap();
        map.put("ShadingVariants_1", "1");
        map.put("ShadingVariants_2", "2");
        map.put("ShadingVariants_3", "3");
        map.put("ShadingVariants_4", "4");
        return Integer.parseInt((String) map.get(variant));
    }

    /**
     * Gives the first index of name in the array or -1; the list view is read and the array is
     * left unchanged.
     */
    public int indexOfName(String name, String[] array) {
        List arrayList = Arrays.asList(array);
        if (arrayList.contains(name)) {
            return arrayList.indexOf(name);
        }

        return -1;
    }

    /**
     * Case-insensitive operator name to its numeric code, for example between 1, notBetween 2 and
     * equal 3; an unknown name gives 0 and a null name throws.
     */
    public short parseOperator(String name) {
        if (name.equalsIgnoreCase("between")) {
            return 1;
        } else if (name.equalsIgnoreCase("equal")) {
            return 3;
        } else if (name.equalsIgnoreCase("greaterThan")) {
            return 5;
        } else if (name.equalsIgnoreCase("greaterThanOrEqual")) {
            return 7;
        } else if (name.equalsIgnoreCase("lessThan")) {
            return 6;
        } else if (name.equalsIgnoreCase("lessThanOrEqual")) {
            return 8;
        } else if (name.equalsIgnoreCase("notBetween")) {
            return 2;
        } else if (name.equalsIgnoreCase("notEqual")) {
            return 4;
        } else if (name.equalsIgnoreCase("notContains")) {
            return 12;
        } else if (name.equalsIgnoreCase("beginsWith")) {
            return 9;
        } else if (name.equalsIgnoreCase("containsText")) {
            return 10;
        } else {
            return (short) (name.equalsIgnoreCase("endsWith") ? 11 : 0);
        }
    }

    /**
     * Case-insensitive; an unknown name also gives Yesterday, the same as "yesterday", so the two
     * cannot be told apart; period must not be null.
     */
    public DatePeriod parseDatePeriod(String period) {
        if (period.equalsIgnoreCase("yesterday")) {
            return DatePeriod.Yesterday;
        } else if (period.equalsIgnoreCase("today")) {
            return DatePeriod.Today;
        } else if (period.equalsIgnoreCase("tomorrow")) {
            return DatePeriod.Tomorrow;
        } else if (period.equalsIgnoreCase("last7Days")) {
            return DatePeriod.Last7Days;
        } else if (period.equalsIgnoreCase("lastWeek")) {
            return DatePeriod.LastWeek;
        } else if (period.equalsIgnoreCase("thisWeek")) {
            return DatePeriod.ThisWeek;
        } else if (period.equalsIgnoreCase("nextWeek")) {
            return DatePeriod.NextWeek;
        } else if (period.equalsIgnoreCase("lastMonth")) {
            return DatePeriod.LastMonth;
        } else {
            return period.equalsIgnoreCase("thisMonth") ? DatePeriod.ThisMonth : (period.equalsIgnoreCase("nextMonth") ? DatePeriod.NextMonth : DatePeriod.Yesterday);
        }
    }

    /**
     * Case-insensitive rule type to its numeric code, for example cellIs 1, expression 2 and
     * colorScale 3; the codes do not follow name order, and an unknown type gives 0.
     */
    public short parseRuleType(String ruleType) {
        String styleName = ruleType;
        if (styleName.equalsIgnoreCase("cellIs")) {
            return 1;
        } else if (styleName.equalsIgnoreCase("beginsWith")) {
            return 19;
        } else if (styleName.equalsIgnoreCase("expression")) {
            return 2;
        } else if (styleName.equalsIgnoreCase("aboveAverage")) {
            return 7;
        } else if (styleName.equalsIgnoreCase("colorScale")) {
            return 3;
        } else if (styleName.equalsIgnoreCase("containsBlanks")) {
            return 8;
        } else if (styleName.equalsIgnoreCase("containsErrors")) {
            return 9;
        } else if (styleName.equalsIgnoreCase("containsText")) {
            return 10;
        } else if (styleName.equalsIgnoreCase("dataBar")) {
            return 4;
        } else if (styleName.equalsIgnoreCase("duplicateValues")) {
            return 11;
        } else if (styleName.equalsIgnoreCase("endsWith")) {
            return 12;
        } else if (styleName.equalsIgnoreCase("iconSet")) {
            return 6;
        } else if (styleName.equalsIgnoreCase("notContainsBlanks")) {
            return 13;
        } else if (styleName.equalsIgnoreCase("notContainsErrors")) {
            return 14;
        } else if (styleName.equalsIgnoreCase("notContainsText")) {
            return 15;
        } else if (styleName.equalsIgnoreCase("timePeriod")) {
            return 16;
        } else if (styleName.equalsIgnoreCase("top10")) {
            return 17;
        } else {
            return (short) (styleName.equalsIgnoreCase("uniqueValues") ? 18 : 0);
        }
    }


    /**
     * Case-sensitive, unlike parseOperator; null gives 0 and any name missing from the map makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int parsePatternType(String name) {
        if (name == null) {
            return 0;
        }
        HashMap map = new HashMap();
        map.put("none", "0");
        map.put("solid", "1");
        map.put("mediumGray", "2");
        map.put("darkGray", "3");
        map.put("lightGray", "4");
        map.put("darkHorizontal", "5");
        map.put("darkVertical", "6");
        map.put("darkDown", "7");
        map.put("darkUp", "8");
        map.put("darkGrid", "9");
        map.put("darkTrellis", "10");
        map.put("lightHorizontal", "11");
        map.put("lightVertical", "12");
        map.put("lightDown", "13");
        map.put("lightUp", "14");
        map.put("lightGrid", "15");
        map.put("lightTrellis", "16");
        map.put("gray125", "17");
        map.put("gray0625", "18");

        return Integer.parseInt((String) map.get(name));
    }

    /**
     * The accounting underlines map to the negative codes -1 and -2; null gives 0 and an unknown
     * name throws NumberFormatException.
     */
    public int parseUnderlineType(String name) {
        if (name == null) {
            return 0;
        }
        HashMap map = new HashMap();
        map.put("none", "0");
        map.put("single", "1");
        map.put("double", "2");
        map.put("singleAccounting", String.valueOf(-1));
        map.put("doubleAccounting", String.valueOf(-2));

        return Integer.parseInt((String) map.get(name));
    }

    /**
     * Parses a tick mark type: none, major or minor.
     */
    public int parseTickMarkType(String name) {
        // null gives 0; an unknown name throws NumberFormatException as in the other map lookups.
        if (name == null) {
            return 0;
        }
        HashMap map = new HashMap();
        map.put("none", "0");
        map.put("major", "1");
        map.put("minor", "2");

        return Integer.parseInt((String) map.get(name));
    }

    /**
     * Extends the range's last row to the last row whose properties differ from the most common row setting.
     */
    protected void applyRowProperties(SheetImpl sheet, CellRange2 range) {
        // The range is copied into the sheet before the scan, and only its last row may be changed
        // afterwards.
        Workbook book = sheet.getBook();

        sheet.copyFrom(range);
        int maxRow = 1048575;
        RowIndex index = sheet.rowInfo;
        // Starts from the index's own default height and sync flag, which apply when no run is
        // found.
        int defaultHeight = index.getDefaultHeight();
        boolean defaultSynced = index.heightSynced;

        // the longest run of rows gives the common setting
        int longestRun = 0;
        for (RowInfo run = index.first; run != null; run = run.next) {
            // The length is the span minus one: rows 5..9 give 4; the strict > keeps the first of
            // equally long runs.
            int length = run.getLastRow() - run.getFirstRow();
            if (length > longestRun) {
                longestRun = length;
                defaultHeight = run.height;
                defaultSynced = run.heightSynced;
            }
        }

        boolean hiddenTail = false;
        // A hidden run that covers row 1048575 makes earlier rows count as used and is itself left
        // out.
        RowInfo tail = sheet.rowInfo.findRun(1048575);
        if (tail.getFirstRow() <= 536870911 && tail.isHidden()) {
            hiddenTail = true;
        }

        RowIndex rows = sheet.rowInfo;
        RowInfo lastRun = rows.findRun(1048575);
        // An empty sheet gives a negative last row, so the scan starts at row 0.
        int row = sheet.getLastRow();
        if (row < 0) {
            row = 0;
        }

        int lastUsedRow = row;
        RowInfo rowInfo;
        // The loop steps by whole runs, jumping to the row after each run's last row.
        for (; row <= maxRow; row = rowInfo.getLastRow() + 1) {
            rowInfo = rows.findRun(row);
            // The flags start from the outline level, and the code adds 0x10 for collapsed, 0x20
            // for hidden and 0x80 for a non-default style that the sheet uses.
            short flags = (short) rowInfo.outlineLevel;
            if (rowInfo.collapsed) {
                flags |= 0x10;
            }

            if (rowInfo.isHidden()) {
                flags |= 0x20;
            }

            if (rowInfo.styleIndex != book.getDefaultStyleIndex() && sheet.isStyleUsed(rowInfo.styleIndex)) {
                flags |= 0x80;
            }

            // A run matches the common setting when both are synced, or when neither is synced and
            // the heights are equal.
            boolean same = isSameSetting(defaultSynced, defaultHeight, rowInfo.heightSynced, rowInfo.height);

            // A run counts as used when it differs from the common setting, carries any flag, or
            // lies before a hidden tail; the hidden tail run itself never counts.
            if ((!same || flags != 0 || row < lastRun.getFirstRow() && hiddenTail) && (rowInfo != lastRun || !hiddenTail)) {
                if (!rowInfo.heightSynced) {
                    short rowFlags = (short) (flags | 0x40);
                }

                // lastUsedRow ends at the run's last row, capped at maxRow.
                for (; row <= rowInfo.getLastRow() && row <= maxRow; row++) {
                    lastUsedRow = row;
                }
            }
        }

        // The range only grows; a smaller result never shrinks it.
        if (lastUsedRow > range.getLastRow()) {
            range.setLastRow(lastUsedRow);
        }

    }

    /**
     * Collects blocks of cells (up to 64 rows and 64 columns) sharing the same owner;
     * blocks of at least 8 cells are flagged and recorded.
     */
    protected void collectBlocks(SheetImpl sheet) {
        // Numbers blocks from 0 in the order they are found.
        int blockIndex = 0;
        // One builder is reused across calls and cleared, so it holds the blocks of this sheet
        // only.
        if (this.blockRanges == null) {
            this.blockRanges = new RangeBuilder();
        } else {
            this.blockRanges.clear();
        }

        int rowCount = sheet.getRowCount();
        int lastRowIndex = sheet.getLastRowIndex();
        // Reads one row ahead so the row below is ready for the two-row test.
        CellRow nextRow = sheet.getRow(0);

        for (int row = 0; row < rowCount; row++) {
            CellRow currentRow = nextRow;
            // Past the last row index there is no row below, and nextMin and nextLast become -1 so
            // the test below fails.
            nextRow = row < lastRowIndex ? sheet.getRow(row + 1) : null;

            if (currentRow != null) {
                int col = currentRow.getMinIndex();
                int lastCol = currentRow.getLastIndex();
                int nextMin = nextRow == null ? -1 : nextRow.getMinIndex();
                int nextLast = nextRow == null ? -1 : nextRow.getLastIndex();
                if (col != -1) {
                    for (; col <= lastCol; col++) {
                        CellRecord cell = currentRow.getCell(col);
                        if (cell != null && cell.isLocked()) {
                            DrawObject owner = cell.getOwner();
                            // Locked cells are expected to have an owner, since it is used without
                            // a null check; cells of hidden owners start no block.
                            if (!owner.isHidden()) {
                                int firstCol = col;
                                int endCol = firstCol + 1;
                                // A block spans at most 64 columns, firstCol to firstCol + 63.
                                int colLimit = firstCol + 64;
                                for (; endCol <= lastCol && endCol < colLimit; endCol++) {
                                    CellRecord other = currentRow.getCell(endCol);
                                    if (other == null || !other.isLocked() || other.getOwner() != owner) {
                                        break;
                                    }
                                }

                                // Steps back from the first column that broke the run to the last
                                // one that matched.
                                endCol--;
                                int endRow = row;
                                // The row below must span the same columns, and its first, last
                                // and middle cells must be locked with the same owner.
                                if (firstCol >= nextMin && endCol <= nextLast) {
                                    CellRecord below = nextRow.getCell(firstCol);
                                    if (below != null && below.isLocked() && below.getOwner() == owner) {
                                        if (endCol > firstCol) {
                                            CellRecord belowLast = nextRow.getCell(endCol);
                                            if (belowLast != null && belowLast.isLocked() && belowLast.getOwner() == owner) {
                                                int c = firstCol + 1;
                                                for (; c < endCol; c++) {
                                                    CellRecord middle = nextRow.getCell(c);
                                                    if (middle == null || !middle.isLocked() || middle.getOwner() != owner) {
                                                        break;
                                                    }
                                                }
                                                // c reaches endCol only when no middle cell broke
                                                // the loop.
                                                if (c >= endCol) {
                                                    endRow++;
                                                }
                                            }
                                        } else {
                                            // For a one-column block the single cell below
                                            // decides.
                                            endRow++;
                                        }
                                    }
                                }

                                // Rows further down are scanned only after the second row matched,
                                // starting at row + 2.
                                if (endRow > row) {
                                    // A block spans at most 64 rows, row to row + 63.
                                    int rowLimit = row + 64;
                                    endRow++;
                                    for (; endRow <= sheet.getRowCount() && endRow < rowLimit; endRow++) {
                                        CellRow candidate = sheet.getRow(endRow);
                                        // A missing row, or one that does not span the columns,
                                        // ends the block.
                                        if (candidate == null || firstCol < candidate.getMinIndex() || endCol > candidate.getLastIndex()) {
                                            break;
                                        }

                                        CellRecord first = candidate.getCell(firstCol);
                                        if (first == null || !first.isLocked() || first.getOwner() != owner) {
                                            break;
                                        }

                                        // For a one-column block the first cell alone decides, and
                                        // the loop goes on to the next row.
                                        if (endCol > firstCol) {
                                            CellRecord last = candidate.getCell(endCol);
                                            if (last != null && last.isLocked() && last.getOwner() == owner) {
                                                for (int c = firstCol + 1; c < endCol; c++) {
                                                    CellRecord middle = candidate.getCell(c);
                                                    if (middle == null || !middle.isLocked() || middle.getOwner() != owner) {
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            break;
                                        }
                                    }
                                    // Steps back to the last row that matched.
                                    endRow--;
                                }

                                // Only blocks of at least 8 cells count: 4 columns by 2 rows does,
                                // 7 by 1 does not.
                                if ((endCol - firstCol + 1) * (endRow - row + 1) >= 8) {
                                    for (int r = row; r <= endRow; r++) {
                                        CellRow blockRow = sheet.getRow(r);
                                        for (int c = firstCol; c <= endCol; c++) {
                                            // Every cell of a counted block is marked with
                                            // setFlagged.
                                            blockRow.getCell(c).setFlagged(true);
                                        }
                                    }

                                    this.blockRanges.add(new BlockRange(blockIndex++, row, firstCol, endRow, endCol));
                                    // With the loop's col++ the scan resumes after the block; when
                                    // no block is counted, the next column starts a fresh search.
                                    col = endCol;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Gives every pivot cache without an id the next id after the largest one in use.
     */
    public void assignPivotCacheIds(Workbook book) {
        // Example: ids 3, none, 5, none give the missing ones 6 and 7; when none has an id they
        // get 0, 1, 2 in list order.
        int count = book.getPivotCache().size();
        if (count > 0) {
            int maxId = -1;

            for (int i = 0; i < count; ++i) {
                // The first pass only finds the largest id, so new ids never clash with existing
                // ones.
                WorkbookSheet cache = book.getPivotCache().getField(i);
                if (cache.cacheId != null) {
                    maxId = Math.max(maxId, cache.cacheId.intValue());
                }
            }

            for (int i = 0; i < count; ++i) {
                WorkbookSheet cache = book.getPivotCache().getField(i);
                if (cache.cacheId == null) {
                    maxId++;
                    cache.cacheId = maxId;
                }
            }
        }
    }

    private boolean isSameSetting(boolean currentFlag, int currentValue, boolean comparedFlag, int comparedValue) {
        // The first pair is the common setting and the second the row's; with synced flags the
        // heights are ignored: (true, 300, true, 255) gives true, (false, 300, false, 255) gives
        // false.
        return comparedFlag == currentFlag && (comparedFlag || comparedValue == currentValue);
    }

    protected void loadPersons(String path, Workbook book) throws XmlException, IOException {
        // The part path is resolved against "xl/" and read with a leading slash; a missing part
        // adds no persons.
        String partPath = resolvePartPath("xl/", path);
        InputStream in = packageStore.getInputStream("/" + partPath);
        if (in != null) {
            XmlReaderFactory factory = new XmlReaderFactory();
            new NamespaceContext("http://schemas.microsoft.com/office/spreadsheetml/2018/threadedcomments")
                    .add("x", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            XmlReader reader = factory.createReader(WorkbookXmlReader.WorkbookTag.class, WorkbookXmlReader.WorkbookAttr.class, in, book.getContext());

            for (WorkbookXmlReader.WorkbookTag tag : (Iterable<WorkbookXmlReader.WorkbookTag>) reader.childElements(WorkbookXmlReader.WorkbookTag.person)) {
                // An attribute the element does not have stays an empty string.
                String displayName = "";
                String id = "";
                String userId = "";
                String providerId = "";
                Iterator attributes = reader.attributeNames().iterator();

                while (attributes.hasNext()) {
                    WorkbookXmlReader.WorkbookAttr attribute = (WorkbookXmlReader.WorkbookAttr) attributes.next();
                    // Each recognised attribute fills its variable with reader.text(); other
                    // attributes are skipped.
                    switch (attribute) {
                        case displayName:
                            displayName = reader.text();
                            break;
                        case id:
                            id = reader.text();
                            break;
                        case userId:
                            userId = reader.text();
                            break;
                        case providerId:
                            providerId = reader.text();
                            break;
                        default:
                            break;
                    }
                }

                // One entry is added for each person element.
                book.getPersonList().addEntry(displayName, id, userId, providerId);
            }
        }
    }

    protected void writePersons(Workbook book, Relationships rels) throws IOException {
        PersonList persons = book.getPersonList();
        // Nothing is written, and no relationship added, when the workbook has no persons.
        if (persons.count() > 0) {
            String path = "persons/person.xml";
            OutputStream out = packageStore.createPart("xl/persons/person.xml", "application/vnd.ms-excel.person+xml");
            StringWriter writer = new StringWriter();
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
            writer.write("<personList xmlns=\"http://schemas.microsoft.com/office/spreadsheetml/2018/threadedcomments\" xmlns:x=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
            Iterator keys = persons.keys();

            while (keys.hasNext()) {
                Person person = persons.getEntry((String) keys.next());
                String displayName = person.displayName;
                String id = person.id;
                String userId = person.userId;
                String providerId = person.providerId;
                // displayName, userId and providerId are left out when null and escaped through
                // escapeXml when present; id is always written.
                writer.write("<person " + (displayName != null ? "displayName=\"" + escapeXml(displayName) + "\" " : "") + "id=\"" + id + "\" " + (userId != null ? "userId=\"" + escapeXml(userId) + "\" " : "") + (providerId != null ? "providerId=\"" + escapeXml(providerId) + "\" " : "") + "/>");
            }

            writer.write("</personList>");
            // Written as UTF-8 to match the declaration.
            out.write(writer.toString().getBytes("UTF-8"));
            // The relationship target is relative to the workbook folder and takes the next free
            // id in rels.
            rels.put(rels.nextId(), new Relationship(path, "http://schemas.microsoft.com/office/2017/10/relationships/person"));
        }
    }

    protected void writeThreadedComments(StringWriter writer, SheetImpl sheet, List<ThreadedCommentThread> list) {
        int count = list.size();
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
        writer.write("<ThreadedComments xmlns=\"http://schemas.microsoft.com/office/spreadsheetml/2018/threadedcomments\" xmlns:x=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");

        // Writes one threadedComment element for each comment in list order, replies included; all
        // comments of a thread share its cell reference.
        for (int i = 0; i < count; ++i) {
            ThreadedCommentThread thread = list.get(i);
            ArrayList comments = thread.comments;
            int row = thread.getRow();
            short column = thread.getColumn();
            // refresh runs before anchor is read.
            thread.refresh();
            String anchor = thread.anchor;
            // The row and column are turned into a cell address by the book's formatAddress with
            // the false flags.
            String ref = sheet.getBook().formatAddress(row, column, false, false);

            for (ThreadedComment comment : (ArrayList<ThreadedComment>) comments) {
                String id = comment.id;
                String parentId = comment.parentId;
                String personId = comment.personId;
                String text = comment.text;
                // dT is formatted with milliseconds; parentId is written only when set, so a
                // thread's first comment has none.
                writer.write("<threadedComment ref=\"" + ref + "\" dT=\"" + XmlWriter.formatDateTimeWithMillis(comment.date, true) + "\" personId=\"" + personId + "\" id=\"" + id + "\"" + (parentId != null ? " parentId=\"" + parentId + "\"" : "") + ">");
                // Comment text is escaped through escapeXml, so null text gives an empty element.
                writer.write("<text>" + escapeXml(text) + "</text>");
                writer.write("</threadedComment>");
            }
        }

        writer.write("</ThreadedComments>");
    }

    /**
     * Assigns new legacy indexes to external books, their function references and the dependent references.
     */
    protected void fixLegacyIndexes(Workbook book) throws IOException {
        RecalcEngine engine = book.calcEngine();
        // Numbering of references in marked groups starts after the defined names, so the two
        // index ranges do not overlap.
        int firstRefIndex = workbook.getDefinedNameCount();
        int groupCount = engine.groupCount();
        if (groupCount > 0) {

            int bookIndex = 0;
            int refIndex = firstRefIndex;

            for (int i = 0; i < groupCount; ++i) {
                ExternalBook group = engine.getGroup(i);
                if (group.getSheet() == null && group.isMarked()) {
                    group.getDisplayName();
                    group.isMarked();
                }

                // References in a marked group that already have a legacy index get the next
                // consecutive numbers.
                if (group.marked) {
                    for (int j = 0; j < group.getRefCount(); ++j) {
                        AddinFunctionRef ref = group.getRefAt(j);
                        if (ref.isLegacyNewIndexDefined()) {
                            ref.setLegacyNewIndex(refIndex++);
                        }
                    }
                }

                // Unmarked groups are numbered 0, 1, 2 in group order.
                if (!group.isMarked()) {
                    group.setLegacyNewIndex(bookIndex++);
                }
            }

            int pending = 0;
            int refCount = engine.refCount();
            int k = refCount;

            // This pass only counts the qualifying references, so the walk order does not matter.
            while (k-- > 0) {
                CommentShape shape = engine.getRef(k);
                if (shape.book.isMarked() || !shape.isLegacyNewIndexDefined()) {
                    continue;
                }
                ++pending;
            }

            // Renumbers from 0, in reference order, each reference with a legacy index whose book
            // is unmarked.
            if (pending > 0) {
                int next = 0;

                for (int i = 0; i < refCount; ++i) {
                    CommentShape shape = engine.getRef(i);
                    if (shape.isLegacyNewIndexDefined() && !shape.book.isMarked()) {
                        shape.setLegacyNewIndex(next++);
                    }
                }
            }
        }

    }

    /**
     * Returns whether any external book belongs to another workbook and is not marked.
     */
    protected boolean hasExternalOwners(Workbook book, RecalcEngine engine) {
        int groupCount = engine.groupCount();

        int count = 0;
        for (int i = 0; i < groupCount; ++i) {
            ExternalBook group = engine.getGroup(i);
            // Compares by identity: a group counts when its sheet is not this same Workbook object
            // and it is not marked.
            if (book != group.getSheet() && !group.isMarked()) {
                ++count;
            }
        }

        return count > 0;
    }

    /**
     * Collects the differential formats used by cells, pivot tables, tables, rules and table styles
     * into the key index.
     */
    protected void collectKeys(Workbook book, LinkedHashMap<FormatProperties, Integer> map) {
        // Clears the shared index first, so indexes restart at 0 on each call.
        indexByKey.clear();
        int sheetCount = book.getSheetCount();

        ArrayList<String> names = new ArrayList<>();

        // Sheets are visited in order and each is scanned for cells, pivots, tables and rules in
        // that order, which fixes the indexes they get.
        for (int i = 0; i < sheetCount; ++i) {
            SheetImpl sheet = workbook.getSheetAt(i);
            collectCellKeys(sheet, map);
            collectPivotKeys(sheet, map);
            collectTableKeys(sheet, map, names);
            collectRuleKeys(sheet, map);
        }

        // Workbook table styles come last; names stops a style that a table already indexed from
        // being indexed again.
        collectStyleKeys(map, names);
    }

    private void collectCellKeys(SheetImpl sheet, LinkedHashMap<FormatProperties, Integer> map) {

        // The count of rows here bounds the lists read through findListener.
        int listCount = sheet.countRows();

        for (int i = 0; i < listCount; ++i) {
            MergeList list = sheet.findListener(i);
            int formatCount = list.getRuleCount();

            for (int j = 0; j < formatCount; ++j) {
                CellFormat format = list.getRule(j);
                FormatProperties props = format.getProperties();
                // Only formats that set a font, border, fill or number format are indexed.
                boolean used = format.hasFont() || format.hasBorder() || format.hasFill() || format.hasNumberFormat();
                // The check reads map while internKey writes indexByKey; when both are the same
                // map, duplicates are skipped here.
                if (used && !map.containsKey(props)) {
                    internKey(props);
                }
            }
        }

    }

    private void collectPivotKeys(SheetImpl sheet, LinkedHashMap<FormatProperties, Integer> map) {
        int pivotCount = sheet.getPivotRangeCount();
        if (pivotCount == 0) {
            return;
        }
        for (int i = 0; i < pivotCount; ++i) {
            PivotTable2 pivot = sheet.getPivotRange(i);
            int formatCount = PivotTableWriter.countFormats(pivot);
            if (formatCount != 0) {
                for (int j = 0; j < formatCount; ++j) {
                    PivotItem2 item = pivot.getPivotItem(j);
                    // load runs before getField so the item's format is filled in.
                    item.load();
                    PivotField2 format = item.getField();
                    // Editable formats are skipped, and a format counts only when it sets at least
                    // one of the five parts.
                    if (!format.isEditable() && (format.hasFontFormat() || format.hasBorderFormat() || format.hasFillFormat() || format.hasAlignmentFormat() || format.hasNumberFormat())) {
                        if (!map.containsKey(format.getFormat())) {
                            internKey(format.getFormat());
                        }
                    } else {
                        continue;
                    }
                }

                // A pivot's named style is indexed only when the pivot has at least one format.
                TextBuffer styleName = pivot.getStyleName();
                if (styleName != null) {
                    String name = styleName.toString();
                    if (pivot.getWorkbook().stylesByName.containsKey(name)) {
                        TableStyle style = pivot.getWorkbook().stylesByName.get(name);
                        int styleCount = style.getStyleCount();

                        for (int k = 0; k < styleCount; ++k) {
                            // The index is stored back on the style so it can refer to its formats
                            // by index.
                            style.setElementFormatIndex(k, internKey(style.getElementFormat(k)));
                        }
                    }
                }
            }
        }
    }

    private void collectTableKeys(SheetImpl sheet, LinkedHashMap<FormatProperties, Integer> map, List<String> names) {
        int tableCount = sheet.getTables().size();
        if (tableCount == 0) {
            return;
        }
        StyleSheet tables = sheet.getTables();
        for (int i = 0; i < tableCount; ++i) {
            SpreadsheetTable table = tables.getTable(i);
            TableStyle style = table.getCustomStyle();
            // A custom style is indexed only the first time its name is seen across all sheets.
            if (style != null && !names.contains(style.getName())) {
                int styleCount = style.getStyleCount();

                for (int j = 0; j < styleCount; ++j) {
                    style.setElementFormatIndex(j, internKey(style.getElementFormat(j)));
                }

                names.add(style.getName());
            }

            // Table cell styles and column properties are always interned; internKey keeps one
            // index for equal keys.
            for (FormatProperties props : table.cellStyles.values()) {
                internKey(props);
            }

            List columns = table.getColumns();
            int columnCount = columns.size();

            for (int j = 0; j < columnCount; ++j) {
                for (FormatProperties props : ((Column) columns.get(j)).properties.values()) {
                    internKey(props);
                }
            }
        }
    }

    private void collectRuleKeys(SheetImpl sheet, LinkedHashMap<FormatProperties, Integer> map) {
        CfContext context = sheet.ruleContext;
        if (context == null) {
            return;
        }
        RuleSet ruleSet = context.ruleSet;
        // A rule set whose rules are all of kind value adds nothing.
        if (ruleSet != null && ruleSet.ruleCount() != 0) {
            boolean hasFormatRule = false;

            for (int i = 0; i < ruleSet.ruleCount(); ++i) {
                if (ruleSet.getRule(i).kind != RuleKind.value) {
                    hasFormatRule = true;
                    break;
                }
            }

            if (!hasFormatRule) {
                return;
            }

            for (int i = 0; i < ruleSet.ruleCount(); ++i) {
                CfRule rule = ruleSet.getRule(i);
                if (rule.kind != RuleKind.value) {
                    // Each non-value rule's format is interned in rule order.
                    internKey(rule.getFormat());
                }
            }
        }
    }

    private void collectStyleKeys(LinkedHashMap<FormatProperties, Integer> map, List<String> names) {
        HashMap<String, TableStyle> styles = new HashMap<>();
        for (TableStyle style : workbook.stylesByName.values()) {
            // Styles with column or row stripes are left out; entries with the same name collapse
            // into one.
            if (!style.isColStripes() && !style.isRowStripes()) {
                styles.put(style.getName(), style);
            }
        }

        if (styles.size() == 0) {
            return;
        }

        for (TableStyle style : styles.values()) {
            if (style != null && !names.contains(style.getName())) {
                int styleCount = style.getStyleCount();

                for (int i = 0; i < styleCount; ++i) {
                    FormatProperties props = style.getElementFormat(i);
                    // Null element formats are skipped here and keep their earlier index.
                    if (props != null) {
                        style.setElementFormatIndex(i, internKey(props));
                    }
                }

                names.add(style.getName());
            }
        }
    }

    /**
     * Escapes the XML special characters of a text; null gives an empty string.
     */
    public static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();

        int j;
        // j reaching the table length means no special character matched, so the character is
        // copied as is. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot; before the final
        // escape step.
        for (int i = 0; i < value.length(); ++i) {
            for (j = 0; j < XML_ESCAPES[1].length; ++j) {
                if (value.charAt(i) == XML_ESCAPES[1][j].charAt(0)) {
                    buffer.append(XML_ESCAPES[0][j]);
                    break;
                }
            }

            if (j >= XML_ESCAPES[1].length) {
                buffer.append(value.charAt(i));
            }
        }

        // The entity-replaced text then goes through XmlEscaper with false.
        value = XmlEscaper.escape(buffer.toString(), false);

        return value;
    }

    /**
     * Escapes the XML special characters of a text, passing the flag on to the final escaping step.
     */
    public static String escapeXmlAttribute(String value, boolean defval) {
        if (value == null) {
            return "";
        }
        // Same character table as escapeXml; with defval false the result equals escapeXml.
        StringBuffer buffer = new StringBuffer();

        int j;
        for (int i = 0; i < value.length(); ++i) {
            for (j = 0; j < XML_ESCAPES[1].length; ++j) {
                if (value.charAt(i) == XML_ESCAPES[1][j].charAt(0)) {
                    buffer.append(XML_ESCAPES[0][j]);
                    break;
                }
            }

            if (j >= XML_ESCAPES[1].length) {
                buffer.append(value.charAt(i));
            }
        }

        value = XmlEscaper.escape(buffer.toString(), defval);

        return value;
    }

    /**
     * Returns the index of a format key, adding it at the end if it is new.
     */
    public int internKey(FormatProperties key) {
        // Example: the first key gets 0, a new one 1, and the first again gives 0; equality
        // follows FormatProperties' equals and hashCode.
        int index = 0;
        if (indexByKey.containsKey(key)) {
            index = indexByKey.get(key);
        } else {
            index = indexByKey.size();
            indexByKey.put(key, index);
        }
        return index;
    }

    /**
     * Reads a boolean attribute, or returns the default when it is absent.
     */
    protected static boolean readFlag(XmlReader reader, Enum type, boolean defval) throws XmlException {
        // Asks the reader for attributes of the given enum; a present one must be that very
        // constant, otherwise an AssertionError is thrown.
        Iterator iterator = reader.attributeEnums(type).iterator();
        if (iterator.hasNext()) {
            Enum next = (Enum) iterator.next();
            if (next != type) {
                throw new AssertionError();
            } else {
                defval = reader.readBoolean();

                return defval;
            }
        } else {
            return defval;
        }
    }

    /**
     * Parses an error message style (stop by default).
     */
    protected int parseMessageType(String type) {
        // null and "stop" both give STYLE_STOP, while an unknown word gives -1.
        if (type == null) {
            return ConditionalFormat.STYLE_STOP;
        }

        if (type.equalsIgnoreCase("stop")) {
            return ConditionalFormat.STYLE_STOP;

        } else if (type.equalsIgnoreCase("warning")) {
            return ConditionalFormat.STYLE_WARNING;

        } else if (type.equalsIgnoreCase("information")) {
            return ConditionalFormat.STYLE_INFORMATION;

        } else {
            return -1;
        }
    }

    protected void copyPart(String key, InputStream in) throws IOException {
        // The store's names have no leading slash, so one is removed here.
        if (key.startsWith("/")) {
            key = key.substring(1);
        }
        OutputStream out = packageStore.createPart(key);
        // Copies in 2048-byte chunks; the input is closed once it is exhausted, and the output
        // stream is left to the store.
        byte[] buffer = new byte[2048];

        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                in.close();
                return;
            }

            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the stored custom parts whose names contain the given text, unless already present.
     */
    protected void copyPartsContaining(String str) throws IOException {
        for (Map.Entry entry : workbook.customData.entrySet()) {
            String key = (String) entry.getKey();
            // Substring match on the stored key: "customXml" matches "customXml/item1.xml".
            if (key.indexOf(str) != -1) {
                byte[] data = (byte[]) entry.getValue();
                ByteArrayInputStream in = new ByteArrayInputStream(data);

                // Parts already in the store are kept and not overwritten.
                if (packageStore.containsPart(key)) {
                    continue;
                }

                this.copyPart(key, in);
            }
        }

    }

    /**
     * Loads the package parts whose names contain the given text into the custom data.
     */
    protected void loadPartsContaining(String str) throws IOException {
        // Keys are stored as the store names them, and the read path gets a leading slash;
        // copyPartsContaining writes them back later.
        for (String name : (Set<String>) packageStore.getParts().keySet()) {
            if (name.contains(str)) {
                String path = name;
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }

                byte[] data = this.readAllBytes(packageStore.getInputStream(path));
                workbook.customData.put(name, data);
            }
        }
    }

    /**
     * Copies all relationships of the given type from one set to another.
     */
    protected void copyRelationshipsInto(Relationships source, String type, Relationships target) {
        ArrayList list = source.findAllByTypeList(type);
        if (list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                Relationship rel = (Relationship) list.get(i);
                // Each copy gets a fresh id from the target, so the original ids are not kept.
                target.put(target.nextId(), new Relationship(rel));
            }

        }
    }

    /**
     * Copies all relationships of the given type to the workbook's document relationships.
     */
    protected void copyRelationshipsToWorkbook(Relationships source, String type) {
        ArrayList list = source.findAllByTypeList(type);
        if (list != null && list.size() > 0) {
            // Copies go into the workbook's document relationships, each with a new id.
            Relationships docInfo = workbook.getDocInfo();
            int size = list.size();

            for (int i = 0; i < size; ++i) {
                Relationship rel = (Relationship) list.get(i);
                docInfo.put(docInfo.nextId(), new Relationship(rel));
            }

        }
    }

    /**
     * Reads [Content_Types].xml into override and default content type tables.
     */
    protected Relationships readContentTypes() {
        // Overrides are keyed by part name and defaults by extension, each under a generated id.
        Relationships overrides = new Relationships();
        Relationships defaults = new Relationships();

        XmlReader reader = null;

        try {
            InputStream in = packageStore.getInputStream("/[Content_Types].xml");
            if (in == null) {
                // When the part is missing the fields keep their earlier values, and an empty
                // table is returned.
                return overrides;
            }

            XmlReaderFactory factory = new XmlReaderFactory();
            new NamespaceContext("http://schemas.openxmlformats.org/package/2006/content-types");
            reader = factory.createReader(PackageElementKind.class, PackageAttribute.class, in, workbook.getContext());
            Iterator elements = reader.childNames().iterator();

            while (elements.hasNext()) {
                String contentType = null;
                String name = null;
                // Override and Default are read and any other element is skipped; a missing
                // attribute stays null.
                PackageElementKind kind = (PackageElementKind) elements.next();
                switch (kind) {
                    case Override: {
                        Iterator attributes = reader.attributeNames().iterator();
                        while (attributes.hasNext()) {
                            PackageAttribute attribute = (PackageAttribute) attributes.next();
                            switch (attribute) {
                                case PartName:
                                    name = reader.text();
                                    break;
                                case ContentType:
                                    contentType = reader.text();
                                    break;
                                default:
                                    break;
                            }
                        }
                        String id = overrides.nextId();
                        overrides.put(id, new Relationship(name, contentType, id, false));
                        break;
                    }
                    case Default: {
                        Iterator attributes = reader.attributeNames().iterator();
                        while (attributes.hasNext()) {
                            PackageAttribute attribute = (PackageAttribute) attributes.next();
                            switch (attribute) {
                                case ContentType:
                                    contentType = reader.text();
                                    break;
                                case Extension:
                                    name = reader.text();
                                    break;
                                default:
                                    break;
                            }
                        }
                        String id = defaults.nextId();
                        defaults.put(id, new Relationship(name, contentType, id, false));
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // After a failure the tables read so far are still kept.
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    // The reader is ended in every case, and errors while ending are ignored.
                    reader.end();
                }
            } catch (Exception e) {
            }
        }

        contentTypes = overrides;
        defaultContentTypes = defaults;
        return overrides;
    }

    /**
     * Reads a relationships part; a missing or unreadable part gives the relationships read so far.
     */
    protected Relationships readRelationships(String path) {

        Relationships rels = new Relationships();

        XmlReader reader = null;

        try {
            InputStream in = packageStore.getInputStream(path);
            if (in == null) {
                // A missing part gives an empty table.
                return rels;
            }

            XmlReaderFactory factory = new XmlReaderFactory();
            new NamespaceContext("http://schemas.openxmlformats.org/package/2006/relationships");
            reader = factory.createReader(PackageElementKind.class, PackageAttribute.class, in, workbook.getContext());
            Iterator elements = reader.childNames().iterator();

            while (elements.hasNext()) {
                PackageElementKind kind = (PackageElementKind) elements.next();
                switch (kind) {
                    case Relationship: {
                        String type = null;
                        String id = null;
                        String target = null;
                        String targetMode = null;
                        Iterator attributes = reader.attributeNames().iterator();

                        while (attributes.hasNext()) {
                            PackageAttribute attribute = (PackageAttribute) attributes.next();
                            switch (attribute) {
                                case Type:
                                    type = reader.text();
                                    break;

                                case Id:
                                    id = reader.text();
                                    break;

                                case Target:
                                    target = reader.text();
                                    break;

                                case TargetMode:
                                    targetMode = reader.text();
                                    break;

                                default:
                                    break;
                            }
                        }

                        // TargetMode "External", in any case, marks the relationship external; no
                        // TargetMode means internal.
                        boolean external = targetMode != null && targetMode.equalsIgnoreCase("External");
                        // Stored under the part's own Id.
                        rels.put(id, new Relationship(target, type, id, external));
                        break;
                    }
                    default:
                        break;
                }
            }
            return rels;
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.end();
                }
            } catch (Exception e) {
            }

        }

        // Any failure is swallowed and the relationships read so far are returned.
        return rels;
    }

    /**
     * Reads the workbook relationships and keeps the VBA project and XML maps parts in the custom data.
     */
    protected Relationships readWorkbookRelationships(String path) {
        Workbook workbook = this.workbook;

        try {
            // readRelationships never returns null, but any failure in this method returns null.
            Relationships rels = this.readRelationships(path);
            Hashtable map = rels.getMap();
            Enumeration keys = map.keys();

            while (keys.hasMoreElements()) {
                Relationship rel = (Relationship) map.get((String) keys.nextElement());
                String type = rel.getType();
                if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                    // getId gives the value writeRelationships writes as Target: "vbaProject.bin"
                    // becomes "/xl/vbaProject.bin".
                    String target = rel.getId();
                    if (!target.startsWith("/xl/")) {
                        target = "/xl/" + target;
                    }

                    // The VBA part is registered with the store before its bytes are read.
                    packageStore.registerPart(target);

                    byte[] data = this.readAllBytes(packageStore.getInputStream(target));
                    // The bytes are kept under the fixed key "vbaProject", and a copy of the
                    // relationship goes to the document relationships.
                    workbook.customData.put("vbaProject", data);
                    workbook.getDocInfo().add(new Relationship(rel));
                    continue;
                }

                if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
                    String target = rel.getId();
                    if (!target.startsWith("/xl/")) {
                        target = "/xl/" + target;
                    }

                    byte[] data = this.readAllBytes(packageStore.getInputStream(target));
                    // Kept under the fixed key "xmlMaps" in the same way, without registering the
                    // part.
                    workbook.customData.put("xmlMaps", data);
                    workbook.getDocInfo().add(new Relationship(rel));
                }
            }
            return rels;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the targets of all relationships into the custom data.
     */
    public void loadRelationshipTargets(String category, Relationships source) {
        Hashtable map = source.getMap();
        // Hashtable enumeration has no set order, so targets load in no particular order.
        Enumeration keys = map.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Relationship rel = (Relationship) map.get(key);
            loadRelationshipTarget(category, rel);
        }

    }

    /**
     * Loads the target part of a relationship into the custom data, keyed by its unresolved target.
     */
    public void loadRelationshipTarget(String prefix, Relationship source) {
        Workbook book = this.workbook;
        String path = source.getId();
        // The key is the unresolved target, so copyPartData can find the bytes by that same target
        // later.
        String key = source.getId();

        // With a null prefix the target is used as given, and backslashes are not converted.
        if (prefix != null) {
            path = resolvePartPath(prefix, path);
            path = path.replace('\\', '/');
        }

        try {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            InputStream in = packageStore.getInputStream(path);
            // A missing part or a read error leaves the custom data unchanged.
            if (in == null) {
                return;
            }

            byte[] data = this.readAllBytes(in);
            book.customData.put(key, data);
        } catch (IOException e) {
        }

    }

    public void copyRelationshipTarget(String dir, Relationship r) throws IOException {
        String target = r.getId();
        // The stored bytes are found by the raw target and written to the target resolved against
        // dir.
        copyPartData(target, resolvePartPath(dir, target));
    }

    /**
     * Writes stored custom data to a part and registers its content type.
     */
    public void copyPartData(String key, String toPath) throws IOException {
        // A part already in the store is kept, and no data for the key means no part.
        if (packageStore.containsPart(toPath)) {
            return;
        } else {
            byte[] bytes = workbook.customData.get(key);

            if (bytes == null) {
                return;
            }

            ByteArrayInputStream source = new ByteArrayInputStream(bytes);
            copyPart(toPath, source);
            if (toPath != null) {
                // Images get a default content type by extension, while chart parts get override
                // types by path; copyPart stores the path without its leading slash and the
                // override uses it with one.
                if (toPath.endsWith(".jpg")) {
                    packageStore.addDefaultContentType("jpg", "image/jpg");
                } else if (toPath.endsWith(".jpeg")) {
                    packageStore.addDefaultContentType("jpeg", "image/jpeg");
                } else if (toPath.endsWith(".bmp")) {
                    packageStore.addDefaultContentType("bmp", "image/bmp");
                } else if (toPath.endsWith(".png")) {
                    packageStore.addDefaultContentType("png", "image/png");
                } else if (toPath.endsWith(".emf")) {
                    packageStore.addDefaultContentType("emf", "image/emf");
                } else if (toPath.endsWith(".gif")) {
                    packageStore.addDefaultContentType("gif", "image/gif");
                } else if (toPath.endsWith(".svg")) {
                    packageStore.addDefaultContentType("svg", "image/svg+xml");
                } else if (toPath.indexOf("charts/style") != -1) {
                    packageStore.addOverrideContentType("/" + toPath, "application/vnd.ms-office.chartstyle+xml");
                } else if (toPath.indexOf("charts/colors") != -1) {
                    packageStore.addOverrideContentType("/" + toPath, "application/vnd.ms-office.chartcolorstyle+xml");
                } else if (toPath.indexOf("charts/chart") != -1) {
                    if (toPath.endsWith(".xml")) {
                        packageStore.addOverrideContentType("/" + toPath, "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
                    }
                } else if (toPath.indexOf("printerSettings") != -1 && toPath.endsWith(".bin")) {
                    packageStore.addDefaultContentType("bin", "application/vnd.openxmlformats-officedocument.spreadsheetml.printerSettings");
                }
            }

        }
    }

    /**
     * Reads the whole stream; a read error ends the data early.
     */
    public byte[] readAllBytes(InputStream in) {
        // Reads in 4096-byte chunks; an IOException ends the data with what was read so far, and
        // the stream is left open.
        ByteArrayOutputStream bytesx = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        int read;
        try {
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                bytesx.write(buffer, 0, read);
            }
            bytesx.flush();
        } catch (IOException e) {
        }

        return bytesx.toByteArray();
    }

    /**
     * Returns the path of the relationships part that belongs to a part.
     */
    public static String relsPathFor(String partPath) {
        // "xl/workbook.xml" gives "xl/_rels/workbook.xml.rels", and a name without a slash such as
        // "a.xml" gives "_rels/a.xml.rels".
        int slash = partPath.lastIndexOf(47);
        String dir = slash >= 0 ? partPath.substring(0, slash + 1) : "";

        return dir + "_rels/" + partPath.substring(slash + 1) + ".rels";
    }

    /**
     * Writes a relationships part: one Relationship element for each entry, with its key as the
     * id and the part name the entry holds as the target.
     */
    public void writeRelationships(StringWriter writer, Relationships relationships) {
        // The declaration ends with CRLF; one element is written for each key in the set's key
        // order.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
        writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
        Iterator keys = relationships.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Relationship relationship = relationships.get(key);
            writer.write("<Relationship Id=\"" + key + "\" Type=\"" + relationship.getType() + "\" Target=\""
                    + escapeXml(relationship.getId()) + "\"");
            if (relationship.isExternal()) {
                writer.write(" TargetMode=\"External\"");
            }
            writer.write("/>");
        }
        writer.write("</Relationships>");
    }

    public String nextPivotCacheRecordsName(boolean bin) {
        int index = 0;

        // Tries numbers 1, 2, 3 until the store lacks the name; the name is not reserved, so
        // calling again before the part is created returns the same name.
        String template = "xl/pivotCache/pivotCacheRecords%d." + (bin ? "bin" : "xml");
        String result = null;
        do {
            ++index;
            String pivotCacheRecords = String.format(template, index);
            result = pivotCacheRecords;
        } while (packageStore.containsPart(result));
        return result;
    }

    public String nextPivotTableName(boolean bin) {
        int index = 0;
        // Same probing as nextPivotCacheRecordsName, so the first free number is returned.
        String template = "xl/pivotTables/pivotTable%d." + (bin ? "bin" : "xml");

        String result = null;
        do {
            ++index;
            String pivotTable = String.format(template, index);
            result = pivotTable;
        } while (packageStore.containsPart(result));

        return result;
    }

    public String nextPivotCacheDefinitionName(boolean bin) {
        int index = 0;
        // Same probing; the definition and records numbers are found separately and need not
        // match.
        String template = "xl/pivotCache/pivotCacheDefinition%d." + (bin ? "bin" : "xml");

        String result = null;
        do {
            ++index;
            String pivotCacheDefinition = String.format(template, index);
            result = pivotCacheDefinition;
        } while (packageStore.containsPart(result));

        return result;
    }

    public String nextSlicerCacheName(boolean bin) {
        int index = 0;

        // Same probing for slicer caches.
        String template = "xl/slicerCaches/slicerCache%d." + (bin ? "bin" : "xml");
        String result = null;
        do {
            ++index;
            String slicerCache = String.format(template, index);
            result = slicerCache;
        } while (packageStore.containsPart(result));

        return result;
    }

    public String nextSlicerName(boolean bin) {
        int index = 0;
        // Same probing for slicers.
        String template = "xl/slicers/slicer%d." + (bin ? "bin" : "xml");
        String result = null;
        do {
            ++index;
            String slicer = String.format(template, index);
            result = slicer;
        } while (packageStore.containsPart(result));

        return result;
    }

    public String nextSheetName(int type, boolean bin) {

        String ext = bin ? "bin" : "xml";

        int index = 0;
        String template;
        // Type 0 gives worksheets, 2 gives macrosheets and any other value chartsheets; numbers
        // are probed in the chosen folder only.
        if (type == 0) {
            template = "xl/worksheets/sheet%d." + ext;
        } else if (type == 2) {
            template = "xl/macrosheets/sheet%d." + ext;
        } else {
            template = "xl/chartsheets/sheet%d." + ext;
        }

        String result = null;

        do {
            ++index;
            String sheet = String.format(template, index);
            result = sheet;
        } while (packageStore.containsPart(result));

        return result;
    }

    public String nextTableName(boolean bin) {
        // Counter-based and not checked against the store: the first call gives table1 and each
        // call a new number.
        ++this.tableCount;
        String template = "xl/tables/table%d." + (bin ? "bin" : "xml");
        String result = String.format(template, this.tableCount);
        return result;
    }

    public String nextQueryTableName(boolean bin) {
        // Counter-based like nextTableName.
        ++this.queryTableCount;
        String template = "xl/queryTables/queryTable%d." + (bin ? "bin" : "xml");
        String result = String.format(template, this.queryTableCount);
        return result;
    }

    public String nextTableSingleCellsName(boolean bin) {
        int index = 0;
        // Probes the store like the pivot names, not a counter.
        String template = "xl/tables/tableSingleCells%d." + (bin ? "bin" : "xml");
        String result = null;
        do {
            ++index;
            String sheet = String.format(template, index);
            result = sheet;
        } while (packageStore.containsPart(result));

        return result;
    }

    public String nextExternalLinkName(boolean bin) {
        // Counter-based, starting at externalLink1.
        ++this.externalLinkCount;
        String template = "xl/externalLinks/externalLink%d." + (bin ? "bin" : "xml");
        String result = String.format(template, this.externalLinkCount);
        return result;
    }

    public String nextCustomPropertyName() {
        ++this.customPropertyCount;
        // Always a .bin part, counted from 1.
        String template = "xl/customProperty%d.bin";
        String result = String.format(template, this.customPropertyCount);
        return result;
    }

    public String nextDrawingName() {
        String path;
        do {
            // The counter advances on every try, and the path is recorded under the final number.
            ++this.drawingCount;
            String drawing = String.valueOf(this.drawingCount);
            path = "xl/drawings/drawing" + drawing + ".xml";
        } while (this.drawingPaths.containsKey(path));

        this.drawingPaths.put(String.valueOf(this.drawingCount), path);
        return path;
    }

    public String currentDrawingName() {
        // Gives the path of the last drawing named, or null before the first call.
        String result = (String) this.drawingPaths.get(String.valueOf(this.drawingCount));
        return result;
    }

    public static int countPivotCaches(Workbook book, boolean hidden) {
        int count = 0;
        int cacheCount = book.getPivotCache().size();

        for (int i = 0; i < cacheCount; ++i) {
            WorkbookSheet cache = book.getPivotCache().getField(i);
            // With hidden true it counts caches for which isNotHidden is false; with false it
            // counts the rest.
            if (hidden == !cache.isNotHidden()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Finds the last format of type 4 whose id list contains the given id.
     */
    protected CellFormat findFilterRule(Uuid filterCriteriaId, SheetImpl sheet) {
        // Lists are scanned from last to first but the formats of each list from first to last, so
        // the first match in the last matching list wins.
        for (int i = sheet.countRows() - 1; i >= 0; --i) {
            MergeList list = sheet.findListener(i);
            for (int j = 0; j < list.getRuleCount(); ++j) {
                CellFormat format = list.getRule(j);
                // Only type 4 formats whose id list is present are checked.
                if (format.getType() == 4 && format.extension.ids != null && format.extension.ids.contains(filterCriteriaId)) {
                    return format;
                }
            }
        }
        return null;
    }

    public String nextThreadedCommentName(boolean bin) {
        // Counter-based, starting at threadedComment1.
        String result = "xl/threadedComments/threadedComment" + ++this.threadedCommentCount + (bin ? ".bin" : ".xml");
        return result;
    }

    public String nextCommentName(boolean bin) {
        // Counter-based; the files sit directly in xl, as xl/comments1.xml and so on.
        String result = "xl/comments" + ++this.commentCount + (bin ? ".bin" : ".xml");
        return result;
    }

    /**
     * Counter-based with a skip for numbers already recorded, like nextDrawingName.
     */
    public String nextVmlDrawingName() {
        String result;
        do {
            ++this.vmlDrawingCount;
            String vmlDrawing = String.valueOf(this.vmlDrawingCount);
            result = "xl/drawings/vmlDrawing" + vmlDrawing + ".vml";
        } while (this.vmlDrawingPaths.containsKey(result));

        this.vmlDrawingPaths.put(String.valueOf(this.vmlDrawingCount), result);
        return result;
    }

    /**
     * Returns the next free media path for an image type and registers its content type.
     */
    public String nextImageName(int imageType) {
        String ext = "png";
        // -1 gives gif, 2 emf, 3 wmf, 5 jpeg and 7 bmp, and any other value png; the content type
        // is registered before a name is chosen.
        switch (imageType) {
            case -1:
                ext = "gif";
                packageStore.addDefaultContentType("gif", "image/gif");
                break;
            default:
                ext = "png";
                packageStore.addDefaultContentType("png", "image/png");
                break;
            case 2:
                ext = "emf";
                packageStore.addDefaultContentType("emf", "image/emf");
                break;
            case 3:
                ext = "wmf";
                packageStore.addDefaultContentType("wmf", "image/wmf");
                break;
            case 5:
                ext = "jpeg";
                packageStore.addDefaultContentType("jpeg", "image/jpeg");
                break;
            case 7:
                ext = "bmp";
                packageStore.addDefaultContentType("bmp", "image/bmp");
        }

        String path;
        String name;
        int index;
        do {
            // Numbers already in imagePaths or whose file name is in imageNames are skipped, so
            // images already present keep their names.
            index = ++this.imageCount;
            String number = String.valueOf(index);
            path = "xl/media/image" + number + "." + ext;
            name = "image" + number + "." + ext;
        } while (this.imagePaths.containsKey(path) || this.imageNames.indexOf(name) != -1);

        // The path is recorded under the final number.
        this.imagePaths.put(String.valueOf(this.imageCount), path);
        return path;
    }

    /**
     * Registers the content type of an image part by its extension.
     */
    public void registerImageContentType(String key) {
        // Unlike copyPartData this also covers wmf; an unknown extension registers nothing.
        if (key.endsWith(".jpg")) {
            packageStore.addDefaultContentType("jpg", "image/jpg");
        } else if (key.endsWith(".jpeg")) {
            packageStore.addDefaultContentType("jpeg", "image/jpeg");
        } else if (key.endsWith(".bmp")) {
            packageStore.addDefaultContentType("bmp", "image/bmp");
        } else if (key.endsWith(".png")) {
            packageStore.addDefaultContentType("png", "image/png");
        } else if (key.endsWith(".emf")) {
            packageStore.addDefaultContentType("emf", "image/emf");
        } else if (key.endsWith(".wmf")) {
            packageStore.addDefaultContentType("wmf", "image/wmf");
        } else if (key.endsWith(".gif")) {
            packageStore.addDefaultContentType("gif", "image/gif");
        } else if (key.endsWith(".svg")) {
            packageStore.addDefaultContentType("svg", "image/svg+xml");
        }

    }

    public String getSheetName(int index) {
        return this.sheetNames[index];
    }

    /**
     * Looks up the content type of a part, falling back to the default for its extension.
     */
    public String findContentType(String partName) {
        // null until readContentTypes has stored the override table.
        if (this.contentTypes == null) {
            return null;
        } else {
            String contentType = this.contentTypes.getTypeById(partName);
            if (contentType == null && this.defaultContentTypes != null) {
                // Falls back to the extension: "xl/media/image1.png" looks up "png"; a name
                // without a dot after its first character is looked up whole.
                int dot = partName.lastIndexOf(46);
                if (dot > 0) {
                    partName = partName.substring(dot + 1);
                }

                return this.defaultContentTypes.getTypeById(partName);
            } else {
                return contentType;
            }
        }
    }

    /**
     * Writes the embedded objects of a sheet; stops at the first embedded object without data.
     */
    public void writeEmbeddings(SheetImpl sheet, Relationships rs) throws IOException {
        ArrayList objects = sheet.getEmbeddedObjects();
        if (objects.size() > 0) {
            for (ConnectionInfo object : (ArrayList<ConnectionInfo>) objects) {
                // Only objects of type Embed are written, and other link types are skipped.
                if (object.embedType == OleLinkType.Embed) {
                    if (object.sql != null && object.data != null) {
                        // sql names the file under xl/embeddings, provider is the content type,
                        // database becomes the relationship id and driver its type.
                        String path = "xl/embeddings/" + object.sql;
                        packageStore.createPart(path, object.provider).write(object.data);
                        rs.put(object.database, new Relationship("/" + path, object.driver));
                        continue;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Collects the table styles used by tables and pivot tables plus the workbook's own styles.
     */
    public HashMap<String, TableStyle> collectUsedTableStyles() {
        Workbook wb = this.workbook;

        int sheetCount = wb.getSheetCount();
        ArrayList names = new ArrayList();
        // Linked maps keep order: table styles first, then pivot styles, then workbook styles; a
        // later put for an existing name replaces the style but keeps its place.
        HashMap tables = new LinkedHashMap();
        HashMap<String, TableStyle> styles = new LinkedHashMap();

        for (int i = 0; i < sheetCount; ++i) {
            // Each sheet adds its table names and tables to the shared collections.
            wb.getSheetAt(i).getTables().collectNames(names, tables);
        }

        for (SpreadsheetTable table : (Collection<SpreadsheetTable>) tables.values()) {
            TableStyle style = table.getCustomStyle();
            if (style != null) {
                styles.put(style.getName(), style);
            }
        }

        for (int i = 0; i < sheetCount; ++i) {
            SheetImpl sheet = wb.getSheetAt(i);
            int pivotCount = sheet.getPivotRangeCount();

            for (int j = 0; j < pivotCount; ++j) {
                TextBuffer styleName = sheet.getPivotRange(j).getStyleName();
                if (styleName != null) {
                    String name = styleName.toString();
                    // A pivot style name that the workbook does not know is left out.
                    TableStyle style = wb.stylesByName.get(name);
                    if (style != null) {
                        styles.put(style.getName(), style);
                    }
                }
            }
        }

        for (TableStyle style : this.workbook.stylesByName.values()) {
            // Workbook styles with column or row stripes are left out, as in collectStyleKeys.
            if (!style.isColStripes() && !style.isRowStripes()) {
                styles.put(style.getName(), style);
            }
        }

        return styles;
    }



}
