package com.selnotia.ss.pivot;

import com.selnotia.opc.Relationship;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.DataSource;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RowSink;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableBase;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextComparer;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.List;

/**
 * The pivot cache of a workbook: the cache fields with their shared items and record items, the
 * description of the source the data came from, and the refresh settings of the
 * pivotCacheDefinition. The pivot tables that show the cache are its owners.
 */
public class PivotCache extends CopyableBase implements CommandHolder.Command, RowSink, com.selnotia.util.ListenerTarget {

    /**
     * A pivot table that shows a cache.
     */
    public interface Owner {
    }

    /**
     * An object that follows the changes of a cache, such as the pivot tables built on it.
     */
    public interface PivotListener {
    }

    private final Workbook workbook;
    private SheetRef sourceRef;
    private final ArrayList<CacheField> fields = new ArrayList<CacheField>();
    private final ArrayList<Owner> owners = new ArrayList<Owner>();
    private final ArrayList<DefinedName> definedNames = new ArrayList<DefinedName>();
    private int recordCount;
    private int databaseFieldCount;
    private int firstIndex;
    private int calculatedFieldCount;

    private String refreshedBy;
    private double refreshedDate;
    private int createdVersion;
    private int refreshedVersion;
    private int minRefreshableVersion;
    private int upgradeVersion;
    private double version;
    private String description;
    private boolean upgradeOnRefresh;
    private boolean saveData = true;
    private boolean backgroundQuery;
    private boolean enableRefresh = true;
    private boolean refreshOnLoad;
    private boolean optimizeMemory;
    private int sourceType;
    private String sourceName;
    private DefinedName sourceDefinedName;
    private boolean used;
    private boolean unusedIndexFlag;

    private boolean locked;
    public boolean autoRefresh;
    public Integer cacheId;
    public int pivotCacheId;
    public boolean compact;
    public boolean compactData;
    public boolean outline;
    public boolean showHeaders;
    public int itemCount;
    public boolean loaded;
    public boolean onDemand;
    public boolean refreshOnOpen;
    public boolean saveValue;
    public boolean expandDateDim;
    public boolean extDefined;
    public boolean hasExtLst;
    public String extensionXml;
    public boolean hidden;
    public boolean pinned;
    public Object referrer;
    public Boolean flagValue;
    public String connectionId;
    public String sourceConnectionName;
    /**
     * The relationship of the part that holds the source, for a source in another part.
     */
    public Relationship sourceTarget;
    public String sourceFormula;
    public String sourceId;
    public boolean slicerData;
    public boolean supportSubquery;
    public boolean supportAdvancedDrill;
    public boolean supportSubqueryNonVisual;
    public boolean supportSubqueryCalcMem;
    public boolean supportAddCalcMems;
    public boolean subqueryNonVisual;
    public boolean subqueryCalcMem;
    public boolean addCalcMems;

    public PivotCache(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * A cache whose data comes from the cells that source refers to.
     */
    public PivotCache(Workbook workbook, SheetRef source) {
        this(workbook);
        this.sourceRef = source;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public com.selnotia.util.EngineContext getEngineContext() {
        return workbook.getEngineContext();
    }

    public com.selnotia.util.EngineContext getContext() {
        return workbook.getContext();
    }

    /**
     * 0 when the dates of the workbook count from 1900, 1 when they count from 1904.
     */
    public int getDateMode() {
        return workbook.isDate1904() ? 1 : 0;
    }

    /**
     * A new cache of the workbook the copy goes to.
     */
    @Override
    protected Mutable createCopy(CopyInfo copyInfo) {
        Workbook target = copyInfo instanceof com.selnotia.spreadsheet.CopyContext && ((com.selnotia.spreadsheet.CopyContext) copyInfo).hasWorkbook()
                ? ((com.selnotia.spreadsheet.CopyContext) copyInfo).getTargetWorkbook() : workbook;
        return new PivotCache(target, sourceRef);
    }

    /**
     * Copies the fields, with their items and records, and the settings of source.
     */
    @Override
    protected void copyFrom(Const other, CopyInfo copyInfo) {
        PivotCache from = (PivotCache) other;
        fields.clear();
        for (int i = 0; i < from.fields.size(); i++)
            fields.add((CacheField) from.fields.get(i).copyShared(copyInfo));
        recordCount = from.recordCount;
        databaseFieldCount = from.databaseFieldCount;
        firstIndex = from.firstIndex;
        calculatedFieldCount = from.calculatedFieldCount;
        refreshedBy = from.refreshedBy;
        refreshedDate = from.refreshedDate;
        createdVersion = from.createdVersion;
        refreshedVersion = from.refreshedVersion;
        minRefreshableVersion = from.minRefreshableVersion;
        upgradeVersion = from.upgradeVersion;
        version = from.version;
        description = from.description;
        upgradeOnRefresh = from.upgradeOnRefresh;
        saveData = from.saveData;
        backgroundQuery = from.backgroundQuery;
        enableRefresh = from.enableRefresh;
        refreshOnLoad = from.refreshOnLoad;
        optimizeMemory = from.optimizeMemory;
        sourceType = from.sourceType;
        sourceName = from.sourceName;
        sourceSheetName = from.sourceSheetName;
        sourceRange = from.sourceRange;
        source = from.source;
        kpis.addAll(from.kpis);
        maps.addAll(from.maps);
        measureGroups.addAll(from.measureGroups);
        dimensions.addAll(from.dimensions);
        cacheHierarchies.addAll(from.cacheHierarchies);
        calculatedItems.addAll(from.calculatedItems);
        super.copyFrom(other, copyInfo);
    }

    /* ---- fields ---- */

    public int getCellCount() {
        return fields.size();
    }

    public CacheField cellAt(int index) {
        return fields.get(index);
    }

    /**
     * Appends a field; a calculated field takes its values from a formula.
     */
    public CacheField addField(String name, boolean calculated) {
        CacheField field = new CacheField(this, fields.size());
        field.setName(name);
        fields.add(field);
        if (calculated)
            calculatedFieldCount++;
        return field;
    }

    /**
     * Adds a calculated field with the formula, or gives an existing calculated field of that
     * name the new formula. A source field of that name cannot take a formula.
     */
    public CacheField addCalculatedField(TextBuffer name, TextBuffer formula, FormulaParser parser, com.selnotia.util.UndoGroup undoGroup) throws com.selnotia.util.XlsException {
        if (formula == null || formula.length() == 0)
            throw new com.selnotia.util.XlsException("BadFormula");
        CacheField field = findNamed(name);
        if (field == null) {
            field = addField(name.toString(), true);
        } else if (!field.getFixed()) {
            throw new com.selnotia.util.XlsException("BadFormula");
        }
        field.setFormula(formula.toString());
        return field;
    }

    /**
     * The field whose name equals name ignoring case, or null.
     */
    public CacheField findNamed(TextBuffer name) {
        for (int i = 0; i < fields.size(); i++) {
            CacheField field = fields.get(i);
            if (field.getName() != null && name.equalsIgnoreCase(new TextBuffer(field.getName())))
                return field;
        }
        return null;
    }

    /**
     * Removes field; the fields after it move down by one.
     */
    public void removeField(CacheField field) {
        int index = fields.indexOf(field);
        if (index < 0)
            return;
        if (field.getFixed())
            calculatedFieldCount--;
        fields.remove(index);
        for (int i = index; i < fields.size(); i++)
            fields.get(i).setIndex(i);
    }

    public int getCalculatedFieldCount() {
        return calculatedFieldCount;
    }

    /**
     * Number of fields that come from the source, before the calculated and group fields.
     */
    public void setDatabaseFieldCount(int count) {
        this.databaseFieldCount = count;
    }

    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    /* ---- records ---- */

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    /* ---- owners ---- */

    public void addOwner(Owner owner) {
        if (!owners.contains(owner))
            owners.add(owner);
    }

    /**
     * The first pivot table that shows the cache, or null.
     */
    public Owner getOwner() {
        return owners.isEmpty() ? null : owners.get(0);
    }

    /**
     * Marks the cache as used by a pivot table.
     */
    public void setUsed() {
        used = true;
    }

    public boolean isInUse() {
        return used || !owners.isEmpty();
    }

    public void setUsedIndexFlag() {
        unusedIndexFlag = false;
    }

    public void setUnusedIndexFlag() {
        unusedIndexFlag = true;
    }

    public boolean isUnusedIndexFlag() {
        return unusedIndexFlag;
    }

    /**
     * The identifier of the cache in the workbook, or -1 when it has none.
     */
    public int getId() {
        return cacheId != null ? cacheId.intValue() : -1;
    }

    /* ---- source ---- */

    /**
     * 0 worksheet, 1 external, 2 consolidation, 3 scenario.
     */
    public int getSourceType() {
        return sourceType;
    }

    public boolean hasConnection() {
        return connectionId != null;
    }

    /**
     * The name of the table or range that the source refers to.
     */
    public String getWorksheetSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public DefinedName getNamedRange() {
        return sourceDefinedName;
    }

    public void setSourceDefinedName(DefinedName name) {
        this.sourceDefinedName = name;
    }

    public void addDefinedName(DefinedName name) {
        definedNames.add(name);
    }

    /* ---- refresh settings ---- */

    public String getRefreshedBy() {
        return refreshedBy;
    }

    public void setRefreshedBy(String refreshedBy) {
        this.refreshedBy = refreshedBy;
    }

    public double getRefreshedDate() {
        return refreshedDate;
    }

    public void setRefreshedDate(double refreshedDate) {
        this.refreshedDate = refreshedDate;
    }

    public int getCreatedVersion() {
        return createdVersion;
    }

    public void setCreatedVersion(int createdVersion) {
        this.createdVersion = createdVersion;
    }

    public void setCreatedVersion(byte createdVersion) {
        this.createdVersion = createdVersion;
    }

    public int getRefreshedVersion() {
        return refreshedVersion;
    }

    public void setRefreshedVersion(int refreshedVersion) {
        this.refreshedVersion = refreshedVersion;
    }

    public int getMinRefreshableVersion() {
        return minRefreshableVersion;
    }

    public void setMinRefreshableVersion(int minRefreshableVersion) {
        this.minRefreshableVersion = minRefreshableVersion;
    }

    public void setUpgradeVersion(byte upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUpgradeOnRefresh() {
        return upgradeOnRefresh;
    }

    public void setUpgradeOnRefresh(boolean upgradeOnRefresh) {
        this.upgradeOnRefresh = upgradeOnRefresh;
    }

    public boolean isSaveData() {
        return saveData;
    }

    public void setSaveData(boolean saveData) {
        this.saveData = saveData;
    }

    public boolean isBackgroundQuery() {
        return backgroundQuery;
    }

    public void setBackgroundQuery(boolean backgroundQuery) {
        this.backgroundQuery = backgroundQuery;
    }

    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
    }

    public void setRefreshOnLoad(boolean refreshOnLoad) {
        this.refreshOnLoad = refreshOnLoad;
    }

    /**
     * True when the data must be refreshed when the file is opened.
     */
    public boolean isRefreshRequired() {
        return refreshOnLoad || locked;
    }

    /**
     * True when the cache is marked invalid: its data must be refreshed before use.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * True when the cache is kept small in memory (optimizeMemory).
     */
    public boolean isHiddenCols() {
        return optimizeMemory;
    }

    public void setHiddenCols(boolean optimizeMemory) {
        this.optimizeMemory = optimizeMemory;
    }

    /* ---- OLAP parts ---- */

    private final ArrayList<Kpi> kpis = new ArrayList<Kpi>();
    private final ArrayList<MapEntry> maps = new ArrayList<MapEntry>();
    private final ArrayList<MeasureGroup> measureGroups = new ArrayList<MeasureGroup>();
    private final ArrayList<PivotFieldInfo> dimensions = new ArrayList<PivotFieldInfo>();
    private final ArrayList<CacheHierarchy> cacheHierarchies = new ArrayList<CacheHierarchy>();

    public List<Kpi> getKpis() {
        return kpis;
    }

    public List<MapEntry> getMaps() {
        return maps;
    }

    public List<MeasureGroup> getMeasureGroups() {
        return measureGroups;
    }

    List<PivotFieldInfo> getDimensions() {
        return dimensions;
    }

    public List<CacheHierarchy> getCacheHierarchies() {
        return cacheHierarchies;
    }

    /* ---- listeners (the pivot tables built on the cache) ---- */

    private final java.util.Collection<com.selnotia.util.ListenerRegistration> listeners = new ArrayList<com.selnotia.util.ListenerRegistration>();

    @Override
    public java.util.Collection<com.selnotia.util.ListenerRegistration> getListeners() {
        return listeners;
    }

    /* ---- calculated items ---- */

    /**
     * A calculated item of the cache: the formula of its value and the pivot area that says
     * which item of which field it is.
     */
    public static class CalculatedItem {
        private final Area area = new Area();
        private String formula;

        public PivotArea getArea() {
            return area;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }
    }

    private final ArrayList<CalculatedItem> calculatedItems = new ArrayList<CalculatedItem>();

    public CalculatedItem addCalculatedItem() {
        CalculatedItem item = new CalculatedItem();
        calculatedItems.add(item);
        return item;
    }

    public int getCalculatedItemCount() {
        return calculatedItems.size();
    }

    public CalculatedItem getCalculatedItem(int index) {
        return calculatedItems.get(index);
    }

    /**
     * The formula of calculated item index.
     */
    public PivotFormula getFormulaHolder(int index) {
        return new PivotFormula(getCalculatedItem(index).getFormula());
    }

    private static final PivotFormula.ParseContext INVARIANT = new PivotFormula.ParseContext("en-US");

    /**
     * The locale formulas of the cache are written in.
     */
    public PivotFormula.ParseContext getParseContext() {
        return INVARIANT;
    }

    /* ---- pivot areas of the binary cache ---- */

    /**
     * A pivot area that belongs to the cache rather than to a table.
     */
    public static class Area implements PivotArea {
        private final ArrayList<Reference> references = new ArrayList<Reference>();
        private int type = 1;
        private int field = -1;
        private int axis;
        private int fieldPosition;
        private int offset;
        private CellRange2 range;
        private boolean dataOnly = true;
        private boolean labelOnly;
        private boolean grandRow;
        private boolean grandCol;
        private boolean cacheIndex;
        private boolean outline = true;
        private boolean collapsed;
        private boolean axisFlag;
        private int level;
        private boolean drilled;
        private boolean hidden;
        private boolean headerFlag;
        private boolean allowFilter;
        private boolean noPivot;
        private int axisIndex;
        private int rowIndex;

        /**
         * A reference of the area: a field and the indexes of its items.
         */
        private static class Reference implements PivotAreaReference {
            private int fieldIndex;
            private final boolean selected;
            private int count;
            private final ArrayList<Integer> indexes = new ArrayList<Integer>();

            Reference(int fieldIndex, boolean selected) {
                this.fieldIndex = fieldIndex;
                this.selected = selected;
            }

            @Override
            public int getFieldIndex() {
                return fieldIndex;
            }

            @Override
            public void setFieldIndex(int fieldIndex) {
                this.fieldIndex = fieldIndex;
            }

            @Override
            public int getCount() {
                return Math.max(count, indexes.size());
            }

            @Override
            public void setCount(int count) {
                this.count = count;
            }

            @Override
            public int getItemIndex(int index) {
                return index < indexes.size() ? indexes.get(index).intValue() : 0;
            }

            @Override
            public void addItemIndex(int index) {
                indexes.add(Integer.valueOf(index));
            }

            @Override
            public boolean isDataOnly() {
                return selected;
            }

            @Override
            public int getType() {
                return 0;
            }
        }

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public int getField() { return field; }
        public void setField(int field) { this.field = field; }
        public int getAxis() { return axis; }
        public void setAxis(int axis) { this.axis = axis; }
        public int getFieldPosition() { return fieldPosition; }
        public void setFieldPosition(int position) { this.fieldPosition = position; }
        public int getOffset() { return offset; }
        public void setOffset(int offset) { this.offset = offset; }
        public void setRange(CellRange2 range) { this.range = range; }
        public CellRange2 getRange() { return range; }
        public boolean isDataOnly() { return dataOnly; }
        public void setDataOnly(boolean dataOnly) { this.dataOnly = dataOnly; }
        public boolean isLabelOnly() { return labelOnly; }
        public void setLabelOnly(boolean labelOnly) { this.labelOnly = labelOnly; }
        public boolean isGrandRow() { return grandRow; }
        public void setGrandRow(boolean grandRow) { this.grandRow = grandRow; }
        public boolean isGrandCol() { return grandCol; }
        public void setGrandCol(boolean grandCol) { this.grandCol = grandCol; }
        public boolean isCacheIndex() { return cacheIndex; }
        public void setCacheIndex(boolean cacheIndex) { this.cacheIndex = cacheIndex; }
        public boolean isOutline() { return outline; }
        public void setOutline(boolean outline) { this.outline = outline; }
        public boolean isCollapsed() { return collapsed; }
        public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
        public boolean isAxisFlag() { return axisFlag; }
        public void setAxisFlag(boolean axisFlag) { this.axisFlag = axisFlag; }
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public void setDrilled(boolean drilled) { this.drilled = drilled; }
        public void setHidden(boolean hidden) { this.hidden = hidden; }
        public void setHeaderFlag(boolean headerFlag) { this.headerFlag = headerFlag; }
        public void setAllowFilter(boolean allowFilter) { this.allowFilter = allowFilter; }
        public void setNoPivot(boolean noPivot) { this.noPivot = noPivot; }
        public void setAxisIndex(int axisIndex) { this.axisIndex = axisIndex; }
        public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
        public int getReferenceCount() { return references.size(); }
        public PivotAreaReference getReference(int index) { return references.get(index); }

        public PivotAreaReference addReference(int fieldIndex, boolean selected) {
            Reference reference = new Reference(fieldIndex, selected);
            references.add(reference);
            return reference;
        }
    }

    /**
     * The pivot areas of the binary cache definition, each with the items of the fields it
     * names.
     */
    public static class Section {
        private final ArrayList<Area> areas = new ArrayList<Area>();
        private final ArrayList<Object> fieldItems = new ArrayList<Object>();

        public PivotArea newArea() {
            Area area = new Area();
            areas.add(area);
            return area;
        }

        public int getAreaCount() {
            return areas.size();
        }

        public PivotArea getArea(int index) {
            return areas.get(index);
        }

        /**
         * Keeps the source reference and the items read for a field of the section.
         */
        public void addFieldItems(DrawObject source, List<?> items) {
            fieldItems.add(source);
            fieldItems.add(new ArrayList<Object>(items));
        }
    }

    private final Section pivotAreas = new Section();

    public Section getPivotAreas() {
        return pivotAreas;
    }

    /* ---- worksheet source ---- */

    private String sourceSheetName;
    private CellRange2 sourceRange;
    /**
     * The object that fills the cache: a reference to a range or a query cache.
     */
    public DataSource source;

    /**
     * Makes the cells of range on the sheet named sheetName the source of the cache.
     */
    public void addCellRange(String sheetName, Bounds range) throws XlsException {
        if (range == null)
            throw new XlsException("InvalidSourceReference");
        CellRange2 cells = new CellRange2();
        cells.set(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        this.sourceSheetName = sheetName;
        this.sourceRange = cells;
        this.sourceType = 0;
    }

    /**
     * Makes the cells of range on the sheet named sheetName the source of the cache, as a file
     * names it; a cache without a connection reads them again when it is refreshed.
     */
    public void setSourceRange(String sheetName, com.selnotia.ss.CellRange range) throws XlsException {
        CellRange2 cells = new CellRange2();
        cells.set(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        this.sourceSheetName = sheetName;
        this.sourceRange = cells;
        this.sourceType = 0;
        com.selnotia.spreadsheet.SheetImpl sheet = workbook.findSheetByTitle(sheetName);
        if (connectionId == null && sheet != null) {
            com.selnotia.formula.RecalcEngine engine = workbook.calcEngine();
            this.sourceRef = engine.newRefHandle(sheet, engine.compileRangeRef(sheet, workbook, cells), false, true);
        }
    }

    public String getSheetName() {
        return sourceSheetName;
    }

    public CellRange2 getSourceRange() {
        return sourceRange;
    }

    public DataSource getSource() {
        return source;
    }

    /**
     * Takes the data of the cache from source, a range or a query cache.
     */
    public void setSource(DataSource source) {
        this.source = source;
        if (source instanceof SheetRef)
            this.sourceRef = (SheetRef) source;
    }

    public PivotSourceBinder.SourceMode getSourceMode() {
        return source instanceof PivotQueryCache ? PivotSourceBinder.SourceMode.querySource : PivotSourceBinder.SourceMode.formulaSource;
    }

    /**
     * The number of rows of the source, without its header row; -1 while it is not known.
     */
    public int getSourceRowCount() {
        if (sourceRange != null)
            return Math.max(sourceRange.getLastRow() - sourceRange.getFirstRow(), 0);
        return source != null ? recordCount : -1;
    }

    /**
     * The name under which the records of the cache are stored.
     */
    public String getRecordName() {
        return sourceId != null ? sourceId : sourceName;
    }

    /* ---- state ---- */

    /**
     * True while the cache has fields and its source, when it has one, is not invalid.
     */
    public boolean isValid() {
        return !locked && !fields.isEmpty();
    }

    /**
     * The number of shared items over all fields.
     */
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < fields.size(); i++)
            count += fields.get(i).getSizeCount();
        return count;
    }

    /**
     * Marks the shared items used by a record as used, and the others as unused; the used items
     * are then numbered in order (as IndexArray.renumber does), the unused ones keep their mark.
     */
    public void updateItemFlags() {
        for (int i = 0; i < fields.size(); i++) {
            CacheField field = fields.get(i);
            for (int j = 0; j < field.getSizeCount(); j++)
                field.peekItem(j).setUnusedIndexFlag();
            for (int r = 0; r < field.getPendingCount(); r++) {
                SharedItem item = field.getItemAt(r);
                if (item != null)
                    item.setUsedIndexFlag();
            }
            int next = 0;
            for (int j = 0; j < field.getSizeCount(); j++) {
                SharedItem item = field.peekItem(j);
                if (!item.isUnusedIndexFlag())
                    item.setLegacyNewIndex(next++);
            }
        }
    }

    /**
     * Brings the type summaries of the fields up to date before the records are written.
     */
    public void updateRecords() throws com.selnotia.util.XlsException {
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).recalculate();
    }

    /**
     * Ends the loading of the definition: the fields check their items.
     */
    public void completeLoad() {
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).completeItems();
        loaded = true;
    }

    /**
     * Ends the loading of a binary definition and its records.
     */
    public void finishLoad() {
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).finishItems();
        loaded = true;
    }

    /**
     * The comparer the cache sorts and matches item names with.
     */
    public TextComparer getComparer() {
        return new TextComparer(workbook.getContext());
    }

    /**
     * Drops the records, so that the next refresh reads them again from the source.
     */
    public RecordStore getRecordStore() {
        return new RecordStore();
    }

    /**
     * The records of the cache as a whole. The rows of a query are read once, so a cache fed by a
     * query keeps them until the query hands on new rows.
     */
    public class RecordStore {
        public void reset() {
            if (source instanceof com.selnotia.spreadsheet.PivotCacheTarget)
                return;
            for (int i = 0; i < fields.size(); i++)
                fields.get(i).clearRecordItems();
            recordCount = 0;
        }
    }

    /**
     * Resolves views of the cache against the views of table.
     */
    public PivotViewList.Holder createViewHolder(PivotTable2 table) {
        return new PivotViewList.Holder(table);
    }

    /**
     * Tells the tables that show the cache to refresh.
     */
    public void refresh() {
        for (com.selnotia.util.ListenerRegistration registration : new ArrayList<com.selnotia.util.ListenerRegistration>(listeners)) {
            if (registration.getListener() instanceof PivotListener2)
                ((PivotListener2) registration.getListener()).onRefresh();
        }
        for (int i = 0; i < owners.size(); i++) {
            Owner owner = owners.get(i);
            if (owner instanceof PivotListener2)
                ((PivotListener2) owner).onRefresh();
        }
    }

    /**
     * Reads the cache again from the cells its range reference points at, or from the rows of its
     * query, then tells the tables that show the cache to refresh.
     */
    @Override
    public void execute() throws XlsException {
        if (sourceRef instanceof com.selnotia.formula.ExternalReference) {
            loadRange(((com.selnotia.formula.ExternalReference) sourceRef).findObject(workbook));
        } else if (source instanceof com.selnotia.spreadsheet.PivotCacheTarget) {
            ((com.selnotia.spreadsheet.PivotCacheTarget) source).pushHeaders(this);
            notifyLoaded();
        }
        refresh();
    }

    /**
     * Reads the cells of the range, which become the worksheet source of the cache: its first
     * row names the fields, each further row is a record. Empty and error cells are missing
     * values. The tables that show the cache are told that it was loaded.
     */
    private void loadRange(DrawObject range) throws XlsException {
        CellRange2 cells = new CellRange2();
        if (range == null || !range.applyOffsets(cells))
            throw new XlsException("InvalidSourceReference");
        com.selnotia.spreadsheet.SheetImpl sheet = range.getSheet();
        sourceSheetName = sheet.getName();
        sourceRange = cells;
        sourceType = 0;
        int firstRow = cells.getFirstRow();
        int firstCol = cells.getFirstCol();
        int columns = cells.getLastCol() - firstCol + 1;
        TextBuffer[] names = new TextBuffer[columns];
        for (int c = 0; c < columns; c++)
            names[c] = new TextBuffer(sheet.getText(firstRow, firstCol + c));
        setHeaders(names, null);
        for (int row = firstRow + 1; row <= cells.getLastRow(); row++) {
            beginRow();
            for (int c = 0; c < columns; c++) {
                int col = firstCol + c;
                switch (Math.abs(sheet.getType(row, col))) {
                case 1:
                    setNumber(c, sheet.getCellNumber(row, col, true));
                    break;
                case 2:
                    setText(c, new TextBuffer(sheet.getText(row, col)));
                    break;
                case 3:
                    setBoolean(c, sheet.getCell(row, col).getBoolean());
                    break;
                default:
                    setNull(c);
                }
            }
        }
        notifyLoaded();
    }

    /**
     * Tells the tables that show the cache that it was loaded.
     */
    private void notifyLoaded() {
        for (com.selnotia.util.ListenerRegistration registration : new ArrayList<com.selnotia.util.ListenerRegistration>(listeners)) {
            if (registration.getListener() instanceof PivotListener2)
                ((PivotListener2) registration.getListener()).onCacheLoaded(this);
        }
    }

    /**
     * Drops the cache from the workbook's caches.
     */
    public void remove() {
        workbook.getPivotCache().remove(this);
    }

    /**
     * Moves the source range of the cache after rows or columns of its sheet were inserted or
     * deleted: rows or columns tells which, isDelete whether they were deleted.
     */
    public void update(boolean rows, boolean columns, boolean isDelete, boolean onMerged, short flags) {
        if (sourceRange == null)
            return;
        locked = locked || (isDelete && (rows || columns) && sourceRange.getLastRow() < sourceRange.getFirstRow());
    }

    /* ---- rows of a query ---- */

    private boolean refreshing;

    /**
     * Makes one field for each column of the query, named as the column, unless the fields are
     * already those columns; the records are dropped.
     */
    @Override
    public void setHeaders(TextBuffer[] names, com.selnotia.util.FormatOptions[] formats) {
        boolean same = names.length == fields.size();
        for (int i = 0; same && i < names.length; i++)
            same = names[i].toString().equals(fields.get(i).getName());
        if (!same) {
            fields.clear();
            calculatedFieldCount = 0;
            for (int i = 0; i < names.length; i++)
                addField(names[i].toString(), false);
        }
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).clearRecordItems();
        recordCount = 0;
    }

    /**
     * Starts a record; its values are missing until they are set.
     */
    @Override
    public void beginRow() {
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).pushItem(SharedItem.missing());
        recordCount++;
    }

    /**
     * Sets the value of column in the last record to the shared item equal to value, which is
     * added to the field's shared items when it has none.
     */
    private void setValue(int column, SharedItem value) throws XlsException {
        if (column < 0 || column >= fields.size() || recordCount == 0)
            throw new XlsException("InvalidArgument");
        CacheField field = fields.get(column);
        SharedItem shared = field.findItem(value);
        if (shared == null)
            shared = field.addItem(value);
        field.setRecord(recordCount - 1, shared);
    }

    @Override
    public void setText(int column, TextBuffer text) throws XlsException {
        setValue(column, new SharedStringItem(text.toString(), false));
    }

    @Override
    public void setNumber(int column, double value) throws XlsException {
        setValue(column, new SharedItem(value));
    }

    @Override
    public void setDate(int column, double serial) throws XlsException {
        java.util.Calendar date = DateUtil.dateToCalendar(DateUtil.serialToDate(getDateMode(), serial));
        setValue(column, new DateItemValue(date));
    }

    @Override
    public void setBoolean(int column, boolean value) throws XlsException {
        setValue(column, new SharedItem(value));
    }

    @Override
    public void setNull(int column) throws XlsException {
        setValue(column, SharedItem.missing());
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * The cache itself: a copy of a query keeps feeding the cache it was made for.
     */
    @Override
    public RowSink resolve(CopyInfo copyInfo) {
        return this;
    }
}
