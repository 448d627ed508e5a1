package com.selnotia.ss;

import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.encryption.CustomPropertySet;
import com.selnotia.encryption.DocumentProperties;
import com.selnotia.format.ColorPalette;
import com.selnotia.format.FontSpec;
import com.selnotia.ss.view.SheetView;
import com.selnotia.util.AbstractStyle;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.FormatContext;
import com.selnotia.util.NumberFormatStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The workbook as its sheets, windows and style sheet reader see it: the list of sheets with a
 * view of each per window, and the shared tables of cell formats, number formats, fonts, table
 * styles, palette and document properties.
 */
public class ViewList {

    /**
     * Where the formats that a formatting pass made stand in the format table, by the index of the
     * format they were made from.
     */
    public static class IndexMap {
        private final List<CellFormatEntry> made = new ArrayList<CellFormatEntry>();

        /**
         * Forgets the formats of the previous pass.
         */
        public void reset() {
            made.clear();
        }

        /**
         * The index of format among those of this pass, added at the end where it is new.
         */
        public int indexOf(CellFormatEntry format) {
            for (int i = 0; i < made.size(); i++)
                if (made.get(i) == format)
                    return i;
            made.add(format);
            return made.size() - 1;
        }
    }

    /**
     * The shared items that cell formats refer to, such as their fonts and styles, each held once.
     */
    public static class ItemTable {
        private final List<Object> items = new ArrayList<Object>();

        public int size() {
            return items.size();
        }

        public Object get(int index) {
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        /**
         * The item of this table that stands for item of the source table: the equal one already
         * here, else a copy of item added to this table. Null gives null.
         */
        public Object importItem(ItemTable source, Object item, CopyInfo info) {
            if (item == null)
                return null;
            for (Object o : items)
                if (o.equals(item))
                    return o;
            Object copy = item instanceof Const ? ((Const) item).clone(info) : item;
            items.add(copy);
            return copy;
        }
    }

    /** The context that the XML parts of the workbook are read with. */
    public EngineContext xmlContext;
    public final HashMap<String, TableStyle> tableStyles = new HashMap<String, TableStyle>();
    public final HashMap<String, TableStyleDefinition> tableStyleMap = new HashMap<String, TableStyleDefinition>();
    public final IndexMap newIndexMap = new IndexMap();
    /** The number formats, fonts and styles that the cell formats of the workbook refer to. */
    public final ItemTable numberFormats = new ItemTable();
    public final ItemTable fontRefs = new ItemTable();
    public final ItemTable styleRefs = new ItemTable();

    private final FormatContext formatContext;
    private final List<SheetImpl> sheets = new ArrayList<SheetImpl>();
    private final List<CellFormatEntry> formats = new ArrayList<CellFormatEntry>();
    private final List<AbstractStyle> numberFormatStyles = new ArrayList<AbstractStyle>();
    private final List<FontSpec> fonts = new ArrayList<FontSpec>();
    private final ColorPalette palette = new ColorPalette();
    private final CustomPropertySet customProperties = new CustomPropertySet();
    private final DocumentProperties documentProperties = new DocumentProperties();
    private final CopyInfo copyInfo = new CopyContext();
    private List<Object> fontCache;
    private int viewType;
    private boolean initialized;
    private int invalidFlags;
    private String defaultFontName;
    private int defaultFontSize;
    private final CellFormatEntry blankFormat = new CellFormatEntry();
    private final ReentrantLock lock = new ReentrantLock();

    public ViewList(FormatContext formatContext, EngineContext context) {
        this.formatContext = formatContext;
        this.xmlContext = context;
    }

    public EngineContext getContext() {
        return xmlContext;
    }

    public FormatContext getFormatContext() {
        return formatContext;
    }

    public CopyInfo getCopyInfo() {
        return copyInfo;
    }

    /* ---- sheets and views ---- */

    public void addSheet(SheetImpl sheet) {
        sheets.add(sheet);
        sheet.sheetList = this;
    }

    /**
     * Takes the lock of the workbook; objects of its sheets are read and changed under it.
     */
    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public int getSheetCount() {
        return sheets.size();
    }

    /**
     * The number of sheets.
     */
    public int getCount() {
        return sheets.size();
    }

    public SheetImpl getSheet(int index) {
        return sheets.get(index);
    }

    public Object getItem(int index) {
        return sheets.get(index);
    }

    /**
     * The kind of the windows of the workbook.
     */
    public int getViewType() {
        return viewType;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Readies the workbook for printing: every sheet has its place, so it counts as initialized.
     */
    public void prepare() {
        initialized = true;
    }

    /**
     * The view of sheet index in the window, made on first use.
     */
    public SheetView getView(WindowInfo window, int index) {
        SheetImpl sheet = getSheet(index);
        SheetView view = sheet.getView(window);
        return view != null ? view : sheet.createView(window);
    }

    /**
     * Notes that range spans this workbook and other.
     */
    public void registerRange(ViewList other, RangeBase range) {
        invalidate(1);
    }

    /* ---- cell formats ---- */

    public int getFormatCount() {
        return formats.size();
    }

    public CellFormatEntry getFormat(int index) {
        return formats.get(index);
    }

    /**
     * The format record of the given index: the default format for 0.
     */
    public CellFormatEntry getFormatRecord(int index) {
        return index < formats.size() ? formats.get(index) : blankFormat;
    }

    public StyleRef getStyleRecord(int index) {
        return (StyleRef) styleRefs.get(index);
    }

    /**
     * The format of cells that have none of their own.
     */
    public CellFormatEntry getBlankFormat() {
        return blankFormat;
    }

    /**
     * The format of the table equal to format, where there is one, else format added to the
     * table.
     */
    public CellFormatEntry addFormat(CellFormatEntry format) {
        for (CellFormatEntry f : formats)
            if (f.compare(format, copyInfo) == 0)
                return f;
        formats.add(format);
        return format;
    }

    /* ---- number formats ---- */

    public NumberFormatStyle getNumberFormat(int index) {
        AbstractStyle style = index >= 0 && index < numberFormatStyles.size() ? numberFormatStyles.get(index) : null;
        return style instanceof NumberFormatStyle ? (NumberFormatStyle) style : null;
    }

    public AbstractStyle getNumberFormatStyle(int index) {
        return index >= 0 && index < numberFormatStyles.size() ? numberFormatStyles.get(index) : null;
    }

    /**
     * Puts a number format of the given id, built in or not, at index.
     */
    public void createNumberFormat(int index, int formatId, boolean builtIn) {
        while (numberFormatStyles.size() <= index)
            numberFormatStyles.add(null);
        numberFormatStyles.set(index, new NumberFormatStyle(formatId, builtIn));
    }

    /**
     * The number format of the table equal to style, where there is one, else style added to
     * the table.
     */
    public AbstractStyle addNumberFormatStyle(AbstractStyle style) {
        for (AbstractStyle s : numberFormatStyles)
            if (s != null && s.equals(style))
                return s;
        numberFormatStyles.add(style);
        return style;
    }

    public NumberFormatStyle registerNumberFormat(NumberFormatStyle style) {
        return (NumberFormatStyle) addNumberFormatStyle(style);
    }

    /* ---- fonts ---- */

    /**
     * The font of the table equal to font, where there is one, else font added to the table.
     */
    public FontSpec registerFont(FontSpec font) {
        for (FontSpec f : fonts)
            if (f.equals(font))
                return f;
        fonts.add(font);
        return font;
    }

    public void setDefaultFont(String name, int size) {
        defaultFontName = name;
        defaultFontSize = size;
    }

    public boolean hasFontCache() {
        return fontCache != null;
    }

    /**
     * The records whose font changed, whose text metrics are computed again.
     */
    public List<Object> getFontCache() {
        if (fontCache == null)
            fontCache = new ArrayList<Object>();
        return fontCache;
    }

    /**
     * Notes that fonts of cell formats changed.
     */
    public void fontsChanged() {
        invalidate(16);
    }

    /**
     * Drops the records of the font cache.
     */
    public void cancelCache() {
        fontCache = null;
    }

    /**
     * Notes the parts of the workbook that must be computed again.
     */
    public void invalidate(int flags) {
        invalidFlags |= flags;
    }

    /* ---- palette and properties ---- */

    public ColorPalette getPalette() {
        return palette;
    }

    public CustomPropertySet getCustomProperties() {
        return customProperties;
    }

    public DocumentProperties getDocumentProperties() {
        return documentProperties;
    }
}
