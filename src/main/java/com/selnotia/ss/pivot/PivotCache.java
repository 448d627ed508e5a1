package com.selnotia.ss.pivot;

import com.selnotia.opc.Relationship;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * The pivot cache of a workbook: the cache fields with their shared items and record items, the
 * description of the source the data came from, and the refresh settings of the
 * pivotCacheDefinition. The pivot tables that show the cache are its owners.
 */
public class PivotCache {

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

    public boolean invalid;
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
    public Boolean ownSource;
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

    /* ---- fields ---- */

    public int getFieldCount() {
        return fields.size();
    }

    public CacheField getField(int index) {
        return fields.get(index);
    }

    public int getCacheFieldCount() {
        return fields.size();
    }

    public CacheField getCacheField(int index) {
        return fields.get(index);
    }

    /**
     * Appends a field; a calculated field takes its values from a formula.
     */
    public CacheField addCacheField(String name, boolean calculated) {
        CacheField field = new CacheField(this, fields.size());
        field.setName(name);
        fields.add(field);
        if (calculated)
            calculatedFieldCount++;
        return field;
    }

    /**
     * The field whose name equals name ignoring case, or null.
     */
    public CacheField findField(TextBuffer name) {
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
        if (field.isCalculated())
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

    public void setMinRefreshVersion(byte minRefreshableVersion) {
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
        return refreshOnLoad || invalid;
    }

    public boolean isOptimizeMemory() {
        return optimizeMemory;
    }

    public void setOptimizeMemory(boolean optimizeMemory) {
        this.optimizeMemory = optimizeMemory;
    }
}
