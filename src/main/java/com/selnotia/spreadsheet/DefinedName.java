package com.selnotia.spreadsheet;

import com.selnotia.formula.Operand;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.IndexSlot;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedIndexed;
import com.selnotia.util.UnicodeBlocks;
import com.selnotia.util.XlsException;

/**
 * A defined name of a workbook: its text, its formula, the sheet it is local to (null for a
 * workbook-level name), its flags, and the value that the last recalculation gave it.
 */
public class DefinedName extends IndexSlot implements SharedIndexed {

    /**
     * Names of the built-in names, by their id.
     */
    private static final String[] BUILT_IN_NAMES = {
        "Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria",
        "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
        "Auto_Deactivate", "Sheet_Title", "_FilterDatabase"
    };

    private Workbook book;
    private String name;
    public DrawObject formula;
    public SheetImpl sheet;
    /**
     * The value the formula gave in the last recalculation, or null while it is to be worked
     * out again.
     */
    public Operand value;
    public String comment;
    public short type;
    public boolean compiled;
    public boolean visible = true;
    public boolean isAddin;
    public boolean hidden;
    public boolean deleted;
    public boolean invalid;
    public boolean stale;
    public boolean removed;
    private boolean procedure;
    private boolean function;
    private boolean builtin;
    private boolean extended;
    private boolean complex;
    private int functionGroup;
    private int version;
    private int calcRevision;
    private int dirty;
    private int level;
    private long token;

    public DefinedName(Workbook book) {
        this.book = book;
    }

    protected DefinedName(DefinedName from, CopyInfo ci) {
        super(from, ci);
        this.book = from.book;
    }

    /**
     * The name of built-in name id, or null for an unknown id.
     */
    public static String builtInName(int id) {
        return id >= 0 && id < BUILT_IN_NAMES.length ? BUILT_IN_NAMES[id] : null;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the name; with check, a name that formulas would not read as a name is refused: one that
     * is empty, starts with a digit, holds a character other than a letter, digit, '_' or '.', or
     * reads as a cell reference.
     */
    public void setName(String name, boolean check) throws XlsException {
        if (check && (name == null || UnicodeBlocks.getInstance(book.getContext()).needsQuotes(name)))
            throw new XlsException("InvalidName");
        this.name = name;
    }

    /**
     * Whether this is the name text of the scope sheet (null for a global name); names compare as
     * the workbook's context compares them.
     */
    public boolean matches(String text, SheetImpl scope) {
        return sheet == scope && name != null && book.getContext().namesEqual(name, text);
    }

    /**
     * Whether this is the name text, global or of the scope sheet.
     */
    public boolean matchesLoosely(String text, SheetImpl scope) {
        return (sheet == null || sheet == scope) && name != null && book.getContext().namesEqual(name, text);
    }

    /**
     * The text of the formula as seen from the cell at row, col; empty without a formula.
     */
    public String formatFormula(Workbook workbook, int row, int col, FormatOptions options) {
        return formula == null ? "" : workbook.calcEngine().evalFormula(formula, workbook, null, row, col, options).toString();
    }

    /**
     * The name as it is shown: qualified by its sheet when it is local to one.
     */
    public String getDisplayName() {
        return sheet == null ? name : sheet.getName() + "!" + name;
    }

    public Workbook getBook() {
        return book;
    }

    public Workbook getWorkbook() {
        return book;
    }

    public Workbook getOwner() {
        return book;
    }

    /**
     * The number of the sheet the name is local to, or -1 for a workbook-level name, as
     * getSheetIndex gives it.
     */
    public int getIndex() {
        return getSheetIndex();
    }

    /**
     * The number of the sheet the name is local to, or -1 for a workbook-level name.
     */
    public int getSheetIndex() {
        return sheet == null ? -1 : sheet.getSheetNumber();
    }

    public DrawObject getFormula() {
        return formula;
    }

    public DrawObject getBody() {
        return formula;
    }

    public DrawObject getExpression() {
        return formula;
    }

    public DrawObject getDrawObject() {
        return formula;
    }

    /**
     * Sets the formula; the version of the name goes up, so that its value is worked out again.
     */
    public void setFormula(DrawObject formula) {
        this.formula = formula;
        version++;
    }

    public void setDrawObject(DrawObject formula) {
        setFormula(formula);
    }

    public void clearFormula() {
        setFormula(null);
    }

    public int getVersion() {
        return version;
    }

    public void setCalcRevision(int revision) {
        this.calcRevision = revision;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    /**
     * The depth of the references below this name.
     */
    public int getLevel() {
        return level;
    }

    public int getMaxRef() {
        return level;
    }

    public int getMaxRow() {
        return level;
    }

    public short getType() {
        return type;
    }

    public boolean isUsed() {
        return isUsedIndexFlag();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isAddin() {
        return isAddin;
    }

    /**
     * An add-in name, whose function is found outside the workbook.
     */
    public boolean isExternal() {
        return isAddin;
    }

    public boolean isBuiltIn() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    public boolean isFunction() {
        return function;
    }

    public void setFunction(boolean function) {
        this.function = function;
    }

    public void setProcedure(boolean procedure) {
        this.procedure = procedure;
    }

    public void setFunctionGroup(int group) {
        this.functionGroup = group;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setComplex(boolean complex) {
        this.complex = complex;
    }

    /**
     * The name that stands for this one on sheet: a name of the same text local to sheet when this
     * one is local to another sheet, else this name.
     */
    public DefinedName linkAddinsWith(SheetImpl sheet) {
        if (this.sheet == null || this.sheet == sheet || book == null)
            return this;
        DefinedName other = book.findRef(name, sheet);
        return other != null ? other : this;
    }

    /**
     * Puts the areas that the formula refers to, read on sheet, into ranges.
     */
    public void getRanges(SheetImpl sheet, RangeSet ranges) {
        ranges.clear();
        if (formula == null || book == null)
            return;
        Object result = book.calcEngine().evalCell(formula, this.sheet != null ? this.sheet : sheet, 0, 0, false);
        if (result instanceof Operand) {
            Operand area = (Operand) result;
            if (area.isMultiArea())
                ranges.addAll(area.areas);
            else if (area.isRange())
                ranges.addRangeObject(new CellRange2(area.row1, area.col1, area.row2, area.col2, area.sheet));
        }
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new DefinedName(this, ci);
    }

    @Override
    public void copy(Const src, CopyInfo ci) {
        DefinedName from = (DefinedName) src;
        super.copy(src, ci);
        name = from.name;
        formula = from.formula;
        sheet = from.sheet;
        comment = from.comment;
        type = from.type;
        compiled = from.compiled;
        visible = from.visible;
        isAddin = from.isAddin;
        hidden = from.hidden;
        deleted = from.deleted;
        invalid = from.invalid;
        procedure = from.procedure;
        function = from.function;
        builtin = from.builtin;
        extended = from.extended;
        complex = from.complex;
        functionGroup = from.functionGroup;
        version = from.version;
        level = from.level;
        // A name of a workbook copied whole belongs to the copy: its formula and its sheet are
        // those of the copy.
        if (ci instanceof CopyContext && ((CopyContext) ci).isWholeBook() && from.book != null
                && from.book == ((CopyContext) ci).getSourceBook()) {
            CopyContext context = (CopyContext) ci;
            book = context.getTargetBook();
            sheet = from.sheet == null ? null : (SheetImpl) from.sheet.getCopy(ci);
            formula = from.formula == null ? null : from.formula.cloneFor(context);
        }
        // A name local to a copied sheet belongs to the copy.
        if (ci instanceof CopyContext && from.sheet != null && from.sheet == ((CopyContext) ci).getSourceSheet())
            sheet = ((CopyContext) ci).getTargetSheet();
    }

    /**
     * True when this name has been copied in the pass of ci.
     */
    public boolean isCopied(CopyInfo ci) {
        return ci.contains(token);
    }

    /**
     * The copy of this name in the pass of ci, made on first use.
     */
    public SharedConst copyShared(CopyInfo ci) {
        if (ci.contains(token))
            return ci.get(token, this);
        DefinedName copy = (DefinedName) newInstance(ci);
        token = ci.register(this, copy);
        copy.copy(this, ci);
        return copy;
    }

    public void copyFrom(SharedConst source, CopyInfo ci) {
        copy(source, ci);
    }
}
