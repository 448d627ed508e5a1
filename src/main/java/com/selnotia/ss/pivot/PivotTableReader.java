/*
 * Reads a record stream from one package part and fills a WorkbookSheet with the fields, item
 * lists, groups, hierarchies, KPIs, dimensions and source range that the stream describes.
 * loadPivotTable opens the part, points the shared RecordReader at it and dispatches on each
 * record type. The nested readers (readPivotFields, readTableFields, readFieldProperties,
 * readFieldDetails, readFieldItems, readItemIndexes and readNumericGroup) pull later records from
 * that same reader until their own closing record, so they return with the stream moved past
 * everything they consumed. At the end of the stream, a second part named through a relationship
 * id is read by PivotCacheBinaryReader, and then the object is completed. A map keyed by the
 * decimal string of an index holds objects registered through putTable.
 */
package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationships;
import com.selnotia.spreadsheet.BiffSheetReader;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.spreadsheet.RecordReader;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.style.RichString;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PivotTableReader {
    private final Workbook workbook;
    private final BiffSheetReader reader;
    /**
     * Keys are String.valueOf(index), so every lookup must go through the same conversion. Each
     * key holds at most one object, because putTable refuses a key that is already present.
     */
    private final Map tablesByIndex;
    /**
     * One reader is shared by loadPivotTable and every nested reader, and all of them move the
     * same position. Loads on one instance therefore run one after another, and setInputStream
     * repoints the reader for each part.
     */
    private RecordReader recordStream;

    public PivotTableReader(Workbook workbook, BiffSheetReader reader) {
        this.tablesByIndex = new HashMap();
        this.workbook = workbook;
        this.reader = reader;
        // The reader is created once, bound to this workbook and sheet reader, and then reused for
        // every part that is loaded.
        this.recordStream = new RecordReader(this.workbook, reader);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /**
     * The index must be unused. A second registration under the same index throws AssertionError
     * instead of replacing the first, so call removeTable before registering again.
     */
    public void putTable(int index, WorkbookSheet pivotCache) {
        if (tablesByIndex.containsKey(String.valueOf(index))) {
            throw new AssertionError();
        } else {
            tablesByIndex.put(String.valueOf(index), pivotCache);
        }
    }

    /**
     * This is the mirror of putTable. Removing an index that was never registered, or was already
     * removed, throws AssertionError.
     */
    public void removeTable(int index) {
        if (!tablesByIndex.containsKey(String.valueOf(index))) {
            throw new AssertionError();
        } else {
            tablesByIndex.remove(String.valueOf(index));
        }
    }

    /**
     * Returns null when nothing is registered under the index. Because putTable and getTable use
     * the same String.valueOf key, getTable(7) finds the object stored by putTable(7, ...).
     */
    public WorkbookSheet getTable(int index) {
        return (WorkbookSheet) tablesByIndex.get(String.valueOf(index));
    }

    /**
     * Applies every record of the part at packagePath to pivotCache and returns that same
     * instance, or null when the source check fails at the end of the stream. The relationships
     * object turns the relationship id from record 179 into the path of a second part, which is
     * read before completion. Read and parse failures propagate as IOException or XlsException.
     */
    public WorkbookSheet loadPivotTable(WorkbookSheet pivotCache, Relationships relationships, PackageStore packageStore, String packagePath) throws XlsException, IOException {
        // This path is set only by a 179 record that carries a relationship id. While it stays
        // null, no second part is read.
        String recordCachePath = null;
        // The flag starts true, so a part that has no source record at all still loads. Record 187
        // can clear it. Record 185 and the unknown-name branch of 187 set it back to true.
        boolean sourceUsable = true;
        // Holds the hierarchy built by the latest 197 record so that a following 199 record can
        // attach its usage list to it. A 199 record relies on a 197 record having come before it.
        CacheHierarchy flagged = null;
        InputStream inputStream = packageStore.openPart(packagePath);
        // From here on, every read, including those inside the nested readers, consumes this
        // part's bytes.
        recordStream.setInputStream(inputStream);

        // The three nested loops behave as a single loop. The only normal exits are the two
        // returns under case -1, and read failures leave as exceptions.
        while (true) {
            while (true) {
                while (true) {
                    recordStream.nextRecord();
                    int recordType = recordStream.getRecordType();
                    Kpi kpi;
                    switch (recordType) {
                        // A type of -1 marks the end of the stream. At that point every record has
                        // been applied, and only the source check, the second part and completion
                        // remain.
                        case -1:
                            // sourceUsable is false when the last source record gave neither a usable
                            // range nor a sheet. The whole load then yields null, and finishLoad
                            // never runs.
                            if (!sourceUsable) {
                                return null;
                            }

                            // The second part is read only after every record here has been
                            // applied, so its reader works on an object that already holds the
                            // fields, hierarchies and source range.
                            if (recordCachePath != null) {
                                (new PivotCacheBinaryReader(this, reader)).readPivotCache(pivotCache, packageStore, "/" + recordCachePath);
                            }

                            // complete runs only on the non-null path. The caller gets back the
                            // same object it passed in, now filled.
                            pivotCache.complete();
                            return pivotCache;
                        // records that carry nothing kept here
                        case 34:
                        case 37:
                        case 38:
                        case 180:
                        case 186:
                        case 188:
                        case 196:
                        case 198:
                        case 200:
                        case 270:
                        case 272:
                        case 274:
                        case 276:
                        case 486:
                        case 487:
                        case 488:
                        case 489:
                        case 491:
                        case 493:
                        case 1067:
                        case 3072:
                            // No field of these record types is read here. The loop moves straight
                            // on to nextRecord.
                            break;
                        case 35:
                            // finished stays true from a 35 record until the next 36 record clears
                            // it.
                            recordStream.finished = true;
                            break;
                        case 36:
                            recordStream.finished = false;
                            break;
                        // The reads are sequential, so their order is the layout: an int of flags,
                        // a second int, a double version, a flag byte, an int record count, then
                        // the optional strings.
                        case 179:
                            int flags = recordStream.readInt();
                            int bitFlags = recordStream.readInt();
                            double version = recordStream.readDouble();
                            byte flags1 = recordStream.readByte();
                            int recordCount = recordStream.readInt();
                            // The first int packs three byte-sized versions into bits 0-7, 8-15
                            // and 16-23, and boolean flags into bits 24-31. For example,
                            // 0x05030201 gives a minimum refresh version of 1, a created version
                            // of 2 and an upgrade version of 3, and because bits 24 and 26 are
                            // set, saveData and refreshOnLoad are true.
                            byte minRefreshVersion = (byte) (flags & 255);
                            byte createdVersion = (byte) ((flags & '\uff00') >> 8);
                            byte upgradeVersion = (byte) ((flags & 16711680) >> 16);
                            boolean saveData = (flags & 16777216) != 0;
                            boolean onDemand = (flags & 33554432) != 0;
                            boolean refreshOnLoad = (flags & 67108864) != 0;
                            boolean flag16 = (flags & 134217728) != 0;
                            boolean backgroundQuery = (flags & 268435456) != 0;
                            boolean hiddenCols = (flags & 536870912) != 0;
                            boolean enableRefresh = (flags & 1073741824) != 0;
                            // Integer.MIN_VALUE is the mask for bit 31. Testing with != 0 works
                            // even though the masked value is negative.
                            boolean flag20 = (flags & Integer.MIN_VALUE) != 0;
                            // The flag byte says which optional strings follow: the description
                            // comes first, then the relationship id. The two conditional reads
                            // must keep this order for the stream to stay aligned.
                            boolean hasDescription = (flags1 & 1) != 0;
                            boolean hasRelationshipId = (flags1 & 2) != 0;
                            boolean saveValue = (flags1 & 4) != 0;
                            boolean refreshOnOpen = (flags1 & 8) != 0;
                            String description = null;
                            if (hasDescription) {
                                description = recordStream.readString();
                            }

                            String packagePart = null;
                            if (hasRelationshipId) {
                                packagePart = recordStream.readString();
                            }

                            pivotCache.setSaveData(saveData);
                            pivotCache.setBackgroundQuery(backgroundQuery);
                            pivotCache.setRefreshOnLoad(refreshOnLoad);
                            pivotCache.setEnableRefresh(enableRefresh);
                            pivotCache.setDescription(description);
                            pivotCache.setVersion(version);
                            pivotCache.setHiddenCols(hiddenCols);
                            pivotCache.setUpgradeVersion(upgradeVersion);
                            pivotCache.setMinRefreshableVersion(minRefreshVersion);
                            pivotCache.setCreatedVersion(createdVersion);
                            pivotCache.setRecordCount(recordCount);
                            pivotCache.onDemand = onDemand;
                            pivotCache.saveValue = saveValue;
                            pivotCache.refreshOnOpen = refreshOnOpen;
                            // The relationship id is looked up in relationships and resolved
                            // against "xl/pivotCache/". The resulting path is only remembered here
                            // and is opened once the stream has ended.
                            if (packagePart != null) {
                                String rId = packagePart.toString();
                                recordCachePath = OoxmlPartBase.resolvePartPath("xl/pivotCache/", relationships.getIdOf(rId));
                            }
                            break;
                        case 181:
                            // A 181 record opens a nested list. readPivotFields consumes records
                            // up to 182 or the end of the stream, and this loop then continues
                            // after them.
                            readPivotFields(pivotCache);
                            break;
                        case 185:
                            // The record takes effect only when the first int is exactly 1. The
                            // second int is then stored as a decimal sourceId, a single-cell range
                            // is added on the first sheet, and sourceUsable is restored. Any other
                            // value leaves only the two reads.
                            int flags2 = recordStream.readInt();
                            int reserved = recordStream.readInt();
                            if (flags2 == 1) {
                                pivotCache.sourceId = String.valueOf(reserved);
                                // By the argument order used for literal ranges (first row, first
                                // column, last row, last column), Bounds(0, 1, 0, 1) is the single
                                // cell at row 0, column 1.
                                pivotCache.addCellRange(pivotCache.getWorkbook().getSheetAt(0).getName(), new Bounds(0, 1, 0, 1));
                                sourceUsable = true;
                            }
                            break;
                        case 187:
                            // Bit 0 of the first byte chooses between a named source and a literal
                            // range. The second byte is a reference count, and the third byte
                            // flags which texts follow.
                            boolean namedSource = (recordStream.readByte() & 1) != 0;
                            byte refCount = recordStream.readByte();
                            byte flags3 = recordStream.readByte();
                            boolean hasTokenText = (flags3 & 1) != 0;
                            boolean hasSheetText = (flags3 & 2) != 0;
                            String workbookPart = null;
                            // The sheet text is read before the token text, and each is prefixed
                            // with its length. The token text is read only to move past it.
                            if (hasSheetText) {
                                int length = recordStream.readInt();
                                workbookPart = recordStream.readStringData((RichString) null, 0, length).toString();
                            }

                            if (hasTokenText) {
                                int length = recordStream.readInt();
                                TextBuffer tokenData = recordStream.readStringData((RichString) null, 0, length);
                            }

                            Bounds bounds = null;
                            // A literal range stores its two rows before its two columns, while
                            // Bounds takes each row next to its column. For example, ints 2, 9, 0,
                            // 3 give rows 2 to 9 and columns 0 to 3.
                            if (!namedSource) {
                                int firstTokenOffset = recordStream.readInt();
                                int lastTokenOffset = recordStream.readInt();
                                int firstColumn = recordStream.readInt();
                                int lastColumn = recordStream.readInt();
                                bounds = new Bounds(firstTokenOffset, firstColumn, lastTokenOffset, lastColumn);
                            }

                            if (namedSource) {
                                // A named source follows with a length-prefixed name, which is
                                // looked up among the workbook's defined names.
                                int length = recordStream.readInt();
                                TextBuffer tokenData = recordStream.readStringData((RichString) null, 0, length);
                                DefinedName definedName = workbook.getDefinedName(tokenData.toString());
                                // For an unknown name, a placeholder range of rows 0-1 and columns
                                // 0-1 is added on the sheet text, or on the first sheet when there
                                // is none. The name is kept, autoRefresh is set when the reference
                                // count byte is 1, and the break skips the final sourceUsable
                                // check.
                                if (definedName == null) {
                                    if (workbookPart == null) {
                                        workbookPart = workbook.getSheetAt(0).getName();
                                    }

                                    pivotCache.addCellRange(workbookPart, new Bounds(0, 0, 1, 1));
                                    pivotCache.setSourceName(tokenData.toString());
                                    pivotCache.autoRefresh = refCount == 1;
                                    sourceUsable = true;
                                    break;
                                }

                                // The name's formula text, written with the options the XML cache reader uses.
                                String refersTo = definedName.formatFormula(workbook, 0, 0, com.selnotia.util.FormatOptions.create(workbook.getSettings().getConfig(), 1073741825));
                                if (refersTo != null) {
                                    int sheetSeparatorIndex = refersTo.indexOf("!");
                                    int functionStartIndex = refersTo.indexOf("(");
                                    // Only a plain Sheet!Range result becomes a cell range. For
                                    // "Data!A1:C10" the sheet is "Data" and "A1:C10" is parsed. A
                                    // result containing "(" only records the defined name. Either
                                    // way sourceUsable keeps its previous value.
                                    if (sheetSeparatorIndex != -1 && functionStartIndex == -1) {
                                        String refSheetName = refersTo.substring(0, sheetSeparatorIndex);
                                        String refA1 = refersTo.substring(sheetSeparatorIndex + 1);
                                        com.selnotia.ss.CellRange refRange = (new ReferenceParser()).parseRange(refA1);
                                        bounds = new Bounds(refRange.getFirstRow(), refRange.getFirstCol(), refRange.getLastRow(), refRange.getLastCol());
                                        pivotCache.addCellRange(refSheetName, bounds);
                                    }

                                    // The defined name is attached whether or not a range was
                                    // parsed from it. The break skips the final check, so this
                                    // path never clears sourceUsable.
                                    pivotCache.setSourceDefinedName(definedName);
                                    break;
                                }
                            }

                            // A name that evaluates to null falls through to here with bounds
                            // still null. The same happens to a literal range with no sheet text.
                            // Both clear sourceUsable, so the load returns null at the end of the stream
                            // unless a later record sets it again.
                            if (bounds != null && workbookPart != null) {
                                try {
                                    // A range the cache rejects is dropped without touching sourceUsable.
                                    pivotCache.addCellRange(workbookPart, bounds);
                                } catch (XlsException ignored) {
                                }
                            } else {
                                sourceUsable = false;
                            }
                            break;
                        case 195:
                            // Record 195 has a single int, which is read only to move past it.
                            int cacheTypeValue = recordStream.readInt();
                            break;
                        case 197:
                            // The fixed part is a short of flags, three ints, a byte of optional
                            // flags and a short id. Two strings always follow. After them come up
                            // to six optional strings, one for each of bits 0 to 5 of the optional
                            // flags, in bit order.
                            short flags4 = recordStream.readShort();
                            int fieldIndex = recordStream.readInt();
                            int groupBaseIndex = recordStream.readInt();
                            int dataFieldIndex = recordStream.readInt();
                            byte optionalFlags = recordStream.readByte();
                            short recordId = recordStream.readShort();
                            // Each of bits 0 to 12 of the first short becomes its own boolean. Bit
                            // 8 only decides whether bit 9 is applied to the hierarchy.
                            boolean measure = (flags4 & 1) != 0;
                            boolean flag8 = (flags4 & 2) != 0;
                            boolean attribute = (flags4 & 4) != 0;
                            boolean flag10 = (flags4 & 8) != 0;
                            boolean oneField = (flags4 & 16) != 0;
                            boolean time = (flags4 & 32) != 0;
                            boolean keyAttribute = (flags4 & 64) != 0;
                            boolean flag24 = (flags4 & 128) != 0;
                            boolean hasMemberCount = (flags4 & 256) != 0;
                            boolean unbalanced = (flags4 & 512) != 0;
                            boolean flag27 = (flags4 & 1024) != 0;
                            boolean flag28 = (flags4 & 2048) != 0;
                            boolean hidden = (flags4 & 4096) != 0;
                            boolean hasCaption = (optionalFlags & 1) != 0;
                            boolean hasTotalRef = (optionalFlags & 2) != 0;
                            boolean hasNestedFieldsRef = (optionalFlags & 4) != 0;
                            boolean hasSubtotalsRef = (optionalFlags & 8) != 0;
                            boolean hasParentsRef = (optionalFlags & 16) != 0;
                            boolean hasPropertiesRef = (optionalFlags & 32) != 0;
                            String name = recordStream.readString();
                            String fieldPartRef = recordStream.readString();
                            String caption = null;
                            if (hasCaption) {
                                caption = recordStream.readString();
                            }

                            String totalsRef = null;
                            if (hasTotalRef) {
                                totalsRef = recordStream.readString();
                            }

                            String labelRef = null;
                            if (hasNestedFieldsRef) {
                                labelRef = recordStream.readString();
                            }

                            String parentsRef = null;
                            if (hasSubtotalsRef) {
                                // The bit 3 string is consumed without being kept, so the strings
                                // for bits 4 and 5 are read from the right place.
                                recordStream.readString();
                            }

                            String subtotalsRef = null;
                            if (hasParentsRef) {
                                subtotalsRef = recordStream.readString();
                            }

                            String propertiesRef = null;
                            if (hasPropertiesRef) {
                                propertiesRef = recordStream.readString();
                            }

                            // Fields are assigned by position in the record: the first string
                            // becomes uniqueName and the second becomes caption. The strings for
                            // bits 0, 1, 2, 4 and 5 become dimensionUniqueName,
                            // defaultMemberUniqueName, allUniqueName, displayFolder and
                            // measureGroup, and the first int becomes count.
                            flagged = new CacheHierarchy();
                            flagged.uniqueName = name;
                            flagged.caption = fieldPartRef;
                            flagged.measure = measure;
                            flagged.attribute = attribute;
                            flagged.time = time;
                            flagged.keyAttribute = keyAttribute;
                            flagged.defaultMemberUniqueName = totalsRef;
                            flagged.allUniqueName = labelRef;
                            flagged.dimensionUniqueName = caption;
                            flagged.displayFolder = subtotalsRef;
                            flagged.measureGroup = propertiesRef;
                            flagged.count = fieldIndex;
                            flagged.recordId = recordId;
                            // When bit 8 is clear, unbalanced keeps whatever value a new
                            // CacheHierarchy starts with.
                            if (hasMemberCount) {
                                flagged.unbalanced = unbalanced;
                            }

                            flagged.hidden = hidden;
                            flagged.oneField = oneField;
                            // Each 197 record appends one new hierarchy and remembers it in
                            // flagged for a following 199 record.
                            pivotCache.getCacheHierarchies().add(flagged);
                            break;
                        case 199:
                            // An int count is followed by that many ints, which go into a fresh
                            // list on the latest hierarchy. A second 199 record for the same
                            // hierarchy replaces the earlier list.
                            int count = recordStream.readInt();
                            flagged.fieldUsages = new ArrayList();

                            for (int i = 0; i < count; ++i) {
                                int next = recordStream.readInt();
                                flagged.fieldUsages.add(next);
                            }
                            break;
                        case 243:
                            // A 243 record opens a nested block. readTableFields reads records
                            // until 244 or the end of the stream.
                            readTableFields(pivotCache);
                            break;
                        case 269:
                            // Record 269, like record 273 below, has one int that is read only to
                            // move past it.
                            int fieldCacheTypeValue = recordStream.readInt();
                            break;
                        case 271:
                            // Two strings always come first. The optional strings follow in bit
                            // order, with one unconditional string between the bit 2 string and
                            // the bit 3 string. Every present string must be read, even those that
                            // are not stored, or the strings after it would be misread.
                            byte flags1b = recordStream.readByte();
                            boolean hasDisplayFolderRef = (flags1b & 1) != 0;
                            boolean hasMeasureGroupRef = (flags1b & 2) != 0;
                            boolean hasDimensionRef = (flags1b & 4) != 0;
                            boolean hasTrendGraphicRef = (flags1b & 8) != 0;
                            boolean hasTargetMeasureRef = (flags1b & 16) != 0;
                            boolean hasStatusMeasureRef = (flags1b & 32) != 0;
                            boolean hasValueMeasureRef = (flags1b & 64) != 0;
                            boolean hasFolderRef = (flags1b & 128) != 0;
                            String kpiName = recordStream.readString();
                            String modelName = recordStream.readString();
                            String displayFolderRef = null;
                            if (hasDisplayFolderRef) {
                                displayFolderRef = recordStream.readString();
                            }

                            String measureGroupRef = null;
                            if (hasMeasureGroupRef) {
                                measureGroupRef = recordStream.readString();
                            }

                            String dimensionRef = null;
                            if (hasDimensionRef) {
                                dimensionRef = recordStream.readString();
                            }

                            String statusGraphicRef = recordStream.readString();
                            String trendGraphicRef = null;
                            if (hasTrendGraphicRef) {
                                trendGraphicRef = recordStream.readString();
                            }

                            String targetMeasureRef = null;
                            if (hasTargetMeasureRef) {
                                targetMeasureRef = recordStream.readString();
                            }

                            String statusMeasureRef = null;
                            if (hasStatusMeasureRef) {
                                statusMeasureRef = recordStream.readString();
                            }

                            String valueMeasureRef = null;
                            if (hasValueMeasureRef) {
                                valueMeasureRef = recordStream.readString();
                            }

                            String folderRef = null;
                            if (hasFolderRef) {
                                folderRef = recordStream.readString();
                            }

                            // Fields are filled by position: the first string becomes uniqueName
                            // and the second becomes caption. The bit 1 string becomes
                            // measureGroup, the unconditional string becomes value, and the
                            // strings for bits 3, 4 and 5 become goal, status and trend. The
                            // strings for bits 0, 2, 6 and 7 are read but not stored.
                            kpi = new Kpi();
                            kpi.uniqueName = kpiName;
                            kpi.caption = modelName;
                            kpi.measureGroup = measureGroupRef;
                            kpi.value = statusGraphicRef;
                            kpi.goal = trendGraphicRef;
                            kpi.status = targetMeasureRef;
                            kpi.trend = statusMeasureRef;
                            pivotCache.getKpis().add(kpi);
                            break;
                        case 273:
                            int dataSourceTypeValue = recordStream.readInt();
                            break;
                        case 275:
                            // Bit 0 of the flag byte marks the dimension as hidden. Three strings
                            // always follow and become name, caption and format, in that order.
                            byte flags1c = recordStream.readByte();
                            boolean fieldHidden = (flags1c & 1) != 0;
                            String fieldDatabaseRef = recordStream.readString();
                            String fieldDefinedNameRef = recordStream.readString();
                            String fieldSourceRef = recordStream.readString();
                            PivotFieldInfo fieldInfo = new PivotFieldInfo();
                            fieldInfo.name = fieldDatabaseRef;
                            fieldInfo.caption = fieldDefinedNameRef;
                            fieldInfo.format = fieldSourceRef;
                            fieldInfo.hidden = fieldHidden;
                            pivotCache.getDimensions().add(fieldInfo);
                            break;
                        case 490:
                            // The flag byte is read only to reach the two strings, which become
                            // the name and caption of a new measure group.
                            byte flagsB = recordStream.readByte();
                            String groupName = recordStream.readString();
                            String groupCaption = recordStream.readString();
                            MeasureGroup measureGroup = new MeasureGroup();
                            measureGroup.name = groupName;
                            measureGroup.caption = groupCaption;
                            pivotCache.getMeasureGroups().add(measureGroup);
                            break;
                        case 492:
                            // The dimension index comes before the measure group index in the
                            // record, and each is assigned to its own field of the map entry.
                            int dimension = recordStream.readInt();
                            int group = recordStream.readInt();
                            MapEntry mapEntry = new MapEntry();
                            mapEntry.measureGroup = group;
                            mapEntry.dimension = dimension;
                            pivotCache.getMaps().add(mapEntry);
                            break;
                        case 1066:
                            // The sheet reader consumes the extension block first. A flag byte
                            // follows, whose bits 0 to 3 become compact, compactData, outline and
                            // showHeaders, and then an int item count. loaded is set to true as
                            // soon as this record has been applied.
                            reader.readExtensionBlock(recordStream);
                            byte flagsPivotCache = recordStream.readByte();
                            boolean compact = (flagsPivotCache & 1) != 0;
                            boolean compactData = (flagsPivotCache & 2) != 0;
                            boolean outline = (flagsPivotCache & 4) != 0;
                            boolean showHeaders = (flagsPivotCache & 8) != 0;
                            int itemCount = recordStream.readInt();
                            pivotCache.compact = compact;
                            pivotCache.outline = outline;
                            pivotCache.compactData = compactData;
                            pivotCache.showHeaders = showHeaders;
                            pivotCache.itemCount = itemCount;
                            pivotCache.loaded = true;
                            break;
                        case 1182:
                            // A length int precedes the formula text, and the text itself is then
                            // read with readString.
                            int formulaLength = recordStream.readInt();
                            pivotCache.sourceFormula = recordStream.readString();
                            break;
                        default:
                            // Any other type is passed to printRecordId, and the loop goes on with
                            // the next record.
                            recordStream.printRecordId(recordType);
                    }
                }
            }
        }
    }

    /**
     * Consumes the records that follow a 243 record, up to 244 or the end of the stream. Record
     * 245 parses a reference and opens a new writer, 247 configures that writer's state, 251 picks
     * an item of that state, 382 formats the item, 253 fills the shared item list, and 246 hands
     * the reference and list to the writer.
     */
    private void readTableFields(WorkbookSheet pivotCache) throws IOException, XlsException {
        int levelCount = recordStream.readInt();
        // This one list is reused for the whole block. readFieldItems clears it at the start of
        // each 253 record, so a 246 record always writes the items of the latest 253 record.
        ArrayList itemRefs = new ArrayList();
        IndexedItem pivotAreaReference = null;
        PivotFieldState2 pivotArea = null;
        WorkbookSheet.FormulaWriter section = null;
        DrawObject drawObject = null;

        while (true) {
            recordStream.nextRecord();
            int recordType = recordStream.getRecordType();
            if (recordType == -1) {
                return;
            }

            switch (recordType) {
                case 244:
                    return;
                case 245:
                    int parentItemCount = recordStream.readInt();
                    // The reference is parsed relative to row 0 and column 0. A zero size yields
                    // null, and a later 246 record then writes nothing.
                    drawObject = this.readSourceRef(0, 0);
                    section = pivotCache.newFormulaWriter();
                    break;
                case 246:
                    // drawObject becomes non-null only in a 245 record, which also creates
                    // section, so section is set whenever this write runs.
                    if (drawObject != null) {
                        section.writeList(drawObject, itemRefs);
                    }
                    break;
                case 247:
                    // The layout is an int index, a count byte, a flag byte and a short. The short
                    // packs two values: its low 4 bits go to setFormat and bits 4-11 go to
                    // setWidth. For example, 0x0123 gives a format of 3 and a width of 0x12, which
                    // is 18.
                    int fieldIndex = recordStream.readInt();
                    byte memberCount = recordStream.readByte();
                    byte flags1 = recordStream.readByte();
                    short flags2 = recordStream.readShort();
                    boolean isCollapsed = (flags1 & 1) != 0;
                    boolean isDrilled = (flags1 & 2) != 0;
                    boolean isHidden = (flags1 & 4) != 0;
                    boolean showAll = (flags1 & 8) != 0;
                    boolean isEnabled = (flags1 & 16) != 0;
                    boolean isPrinted = (flags1 & 32) != 0;
                    boolean type = (flags1 & '\u0080') != 0;
                    int rowIndex = flags2 & 15;
                    int axisIndex = (flags2 & 4080) >> 4;
                    // The state belongs to the writer opened by the latest 245 record, so a 247
                    // record needs one before it. An index of 0 or less leaves the state's index
                    // unchanged.
                    pivotArea = section.getState();
                    if (fieldIndex > 0) {
                        pivotArea.setIndex(fieldIndex);
                    }

                    pivotArea.setLevel(memberCount);
                    // The flag bits map by position. Bits 0 to 5 go to setHidden, setSelected,
                    // setLocked, setHighlighted, setEnabled and setPrinted. Bit 7 is read into a
                    // local only.
                    pivotArea.setHidden(isCollapsed);
                    pivotArea.setSelected(isDrilled);
                    pivotArea.setLocked(isHidden);
                    pivotArea.setHighlighted(showAll);
                    pivotArea.setEnabled(isEnabled);
                    pivotArea.setPrinted(isPrinted);
                    pivotArea.setWidth(axisIndex);
                    pivotArea.setFormat(rowIndex);
                    break;
                case 248:
                case 250:
                case 252:
                case 383:
                    break;
                case 249:
                    // Record 249 has one int, which is read only to move past it.
                    int refCount = recordStream.readInt();
                    break;
                case 251:
                    // The record holds two ints, a short and a byte. The item is found in the
                    // latest 247 state by the first int together with bit 0 of the trailing byte,
                    // and then receives the second int as its index. The item is also kept for a
                    // following 382 record.
                    int offsetIndex = recordStream.readInt();
                    int idx = recordStream.readInt();
                    short flags = recordStream.readShort();
                    byte flags3 = recordStream.readByte();
                    boolean selected = (flags & 1) != 0;
                    boolean byPosition = (flags & 2) != 0;
                    boolean byCaption = (flags & 4) != 0;
                    boolean editable = (flags & 8) != 0;
                    boolean flag10 = (flags & 16) != 0;
                    boolean flag11 = (flags & 32) != 0;
                    boolean flag12 = (flags & 64) != 0;
                    boolean selectionFlag = (flags & 128) != 0;
                    boolean measures = (flags & 256) != 0;
                    boolean flag15 = (flags & 512) != 0;
                    boolean flag16 = (flags & 1024) != 0;
                    boolean flag17 = (flags & 2048) != 0;
                    boolean flag18 = (flags3 & 1) != 0;
                    boolean flag19 = (flags3 & 2) != 0;
                    boolean flag20 = (flags3 & 4) != 0;
                    pivotAreaReference = pivotArea.findItem(offsetIndex, flag18);
                    pivotAreaReference.setIndex(idx);
                    break;
                case 253:
                    // Fills the shared list that a later 246 record passes to the writer.
                    this.readFieldItems(pivotCache, itemRefs);
                    break;
                case 382:
                    int recordCount = recordStream.readInt();
                    // Applies the int to the item chosen by the latest 251 record, so a 382 record
                    // relies on a 251 record coming first.
                    pivotAreaReference.setFormat(recordCount);
                    break;
                default:
                    recordStream.printRecordId(recordType);
            }
        }
    }

    /**
     * The two arguments give the base row and column for the parse, and the first sheet is used as
     * the sheet. A size of zero returns null after reading only the size int.
     */
    private DrawObject readSourceRef(int global_row, int global_col) throws XlsException, IOException {
        SheetImpl sheet = this.reader.getWorkbook().getSheetAt(0);
        int shapeSize = this.recordStream.readInt();
        if (shapeSize == 0) {
            return null;
        } else {
            // The parser reads straight from the record reader's buffer at its current position,
            // bounded by the size and by the bytes still available.
            DrawObject shape = this.reader.getDefaultStyle().parseFormula(this.recordStream.data, this.recordStream.position, shapeSize, this.recordStream.available(), sheet, global_row, global_col, 0);
            // The reader's position is moved to where the parser stopped, so the reads that follow
            // start after the parsed bytes and not in the middle of them.
            this.recordStream.position = this.reader.getDefaultStyle().getParsedEnd();
            return shape;
        }
    }

    /**
     * An int count comes first, then records up to 254 or the end of the stream. Each 255 record
     * with an index other than -1 adds one token, and each 259 record always adds one.
     */
    private void readFieldItems(WorkbookSheet pivotCache, ArrayList itemRefs) throws XlsException, IOException {
        int count = recordStream.readInt();
        // The caller's list is emptied first, so it only ever holds the tokens of the current
        // block.
        itemRefs.clear();

        while (true) {
            recordStream.nextRecord();
            int recordType = recordStream.getRecordType();

            switch (recordType) {
                case -1:
                case 254:
                    // The check throws AssertionError directly, not through an assert statement,
                    // so it holds whether or not assertions are enabled. For example, a count of 3
                    // followed by 255 records with indexes 4 and -1, then one 259 record, then a
                    // 255 record with index 7, yields 3 tokens and passes.
                    if (itemRefs.size() != count) {
                        throw new AssertionError();
                    }
                    return;
                case 255:
                    int recordCount = recordStream.readInt();
                    byte refType = recordStream.readByte();
                    byte flags = recordStream.readByte();
                    boolean absolute = (flags & 1) != 0;
                    // An index of -1 adds no token and does not count toward the declared count.
                    if (recordCount != -1) {
                        SeriesRef refToken = new SeriesRef();
                        refToken.setIndex(recordCount);
                        itemRefs.add(refToken);
                    }
                    break;
                case 256:
                case 258:
                case 260:
                    break;
                case 257:
                    int pagingId = recordStream.readInt();
                    break;
                case 259:
                    // The record holds a flag byte, an index int and an offset int. The resulting
                    // token is marked relative, unlike the tokens from 255 records.
                    flags = recordStream.readByte();
                    boolean isTempFormula = (flags & 1) != 0;
                    boolean isNumeric = (flags & 2) != 0;
                    int refIndex = recordStream.readInt();
                    recordCount = recordStream.readInt();
                    SeriesRef refToken = new SeriesRef();
                    refToken.setIndex(refIndex);
                    refToken.setOffset(recordCount);
                    refToken.setRelative(true);
                    itemRefs.add(refToken);
                    break;
                default:
                    recordStream.printRecordId(recordType);
            }
        }
    }

    /**
     * Consumes the field records that follow a 181 record, up to 182 or the end of the stream.
     * Each 183 record adds one field. Records 184, 189, 219 and 253 then act on the latest field
     * or on the shared item list.
     */
    private void readPivotFields(WorkbookSheet pivotCache) throws XlsException, IOException {
        int count = recordStream.readInt();
        byte flags = 0;
        FieldValue lastField = null;
        int existingFirstIndex = -1;
        int calculatedFirstIndex = -1;
        // Counts fields until the first field that has its pivot flag clear. That count becomes
        // the database field count and stays fixed afterwards.
        int nextFallbackIndex = 0;
        // Stays true only until the first field without the pivot flag. It is passed to
        // readFieldDetails, which requires it to agree with the field's own group base.
        boolean allFirst = true;
        // The parsed reference persists across fields. It is replaced only when a field sets bit 0
        // of its second flag byte, so a field without that bit sees the previous field's reference
        // in addField and in record 184.
        DrawObject sourceRef = null;

        // Filled by 253 records through readFieldItems and used by a later 184 record.
        ArrayList itemIndexes = new ArrayList();
        while (true) {
            recordStream.nextRecord();
            int recordType = recordStream.getRecordType();

            switch (recordType) {
                case -1:
                    return;
                case 182:
                    return;
                case 183:
                    // Two flag bytes come first, with bits 0-4 and bits 0-1 used. Then come an int
                    // style index, a short, three ints and the name, followed by the optional
                    // caption, the optional parsed reference, itemCount ints and the optional
                    // text, in that order.
                    flags = recordStream.readByte();
                    boolean isFirst = (flags & 1) != 0;
                    boolean numericFlag = (flags & 2) != 0;
                    boolean pivotFlag = (flags & 4) != 0;
                    boolean hasName = (flags & 8) != 0;
                    boolean pagingFlag = (flags & 16) != 0;
                    flags = recordStream.readByte();
                    boolean drawRefFlag = (flags & 1) != 0;
                    boolean textRefFlag = (flags & 2) != 0;
                    int styleIndex = recordStream.readInt();
                    int subtotals = recordStream.readShort();
                    int sharedCount = recordStream.readInt();
                    int uniqueCount = recordStream.readInt();
                    int itemCount = recordStream.readInt();
                    String name = recordStream.readString();
                    String caption = null;
                    if (hasName) {
                        caption = recordStream.readString();
                    }

                    if (drawRefFlag) {
                        sourceRef = readSourceRef(0, 0);
                    }

                    if (itemCount > 0) {
                        // The item ints are read only so that the optional text after them starts
                        // in the right place.
                        for (int i = 0; i < itemCount; ++i) {
                            int itemIndex = recordStream.readInt();
                        }
                    }

                    String fieldName = null;
                    if (textRefFlag) {
                        fieldName = recordStream.readString();
                    }

                    String strFieldName = name.toString();
                    // the first field without the pivot flag fixes the first index
                    if (!pivotFlag) {
                        allFirst = pivotFlag;
                        if (calculatedFirstIndex < 0) {
                            calculatedFirstIndex = nextFallbackIndex;
                            pivotCache.setDatabaseFieldCount(calculatedFirstIndex);
                        }
                    }

                    // A negative style index rejects the file as invalid with XlsException.
                    if (strFieldName == null || styleIndex < 0) {
                        throw new XlsException("InvalidFile");
                    }

                    // For example, fields with pivot flags true, true, false, true set the count
                    // to 1, then 2, then fix it at 2, and the fourth field changes nothing. When
                    // every field has the flag, the count ends equal to the number of fields.
                    if (calculatedFirstIndex < 0) {
                        ++nextFallbackIndex;
                        pivotCache.setDatabaseFieldCount(nextFallbackIndex);
                    }

                    // The second argument tells addField whether a parsed reference is currently
                    // held.
                    lastField = pivotCache.addField(strFieldName, sourceRef != null);
                    // Zero counts, an absent text and a clear paging flag leave the field's own
                    // values in place, and only present or non-zero values overwrite them.
                    if (sharedCount != 0) {
                        lastField.sharedCount = sharedCount;
                    }

                    if (uniqueCount != 0) {
                        lastField.uniqueCount = uniqueCount;
                    }

                    lastField.caption = caption;
                    if (fieldName != null) {
                        lastField.refName = fieldName;
                    }

                    if (pagingFlag) {
                        lastField.reference = pagingFlag;
                    }

                    // The style comes from the workbook's fill at the style index.
                    lastField.setStyleRef(this.workbook.getFill(styleIndex));
                    break;
                case 184:
                    // A 184 record acts only on fields whose getFixed returns true. It fills them
                    // from the current reference and item list, and any XlsException is rethrown
                    // wrapped in a new one. This case needs a 183 record before it.
                    if (lastField.getFixed()) {
                        try {
                            lastField.fillFromList(sourceRef, itemIndexes);
                        } catch (XlsException e) {
                            throw new XlsException(e);
                        }
                    }
                    break;
                case 189:
                    this.readFieldProperties(lastField);
                    break;
                case 219:
                    // allFirst tells readFieldDetails whether every field so far has had the pivot
                    // flag.
                    this.readFieldDetails(pivotCache, lastField, allFirst);
                    break;
                case 253:
                    this.readFieldItems(pivotCache, itemIndexes);
                    break;
                case 2106:
                case 2107:
                    break;
                case 2108:
                    // Record 2108 holds two ints and a string, which are read only to move past
                    // them.
                    int cacheIndex = recordStream.readInt();
                    int sourceIndex = recordStream.readInt();
                    String targetName = recordStream.readString();
                    break;
                default:
                    recordStream.printRecordId(recordType);
            }
        }
    }

    private void readFieldProperties(FieldValue field) throws XlsException, IOException {
        field.setContainsMixedTypes(true);
        field.setContainsNonDate(true);
        field.setContainsDate(false);
        field.setContainsString(true);
        field.setContainsBlank(false);
        field.setContainsMixedTypes(false);
        field.setContainsNumber(false);
        field.setContainsInteger(false);
        // A short of flags and an int item count come first. Bits 0 to 7 then set semi-mixed,
        // non-date, date, string, blank, mixed, number and integer, in that order, and bit 8 says
        // whether two doubles follow.
        short flags = recordStream.readShort();
        int itemCount = recordStream.readInt();
        boolean hasSubtotals = (flags & 1) != 0;
        boolean sortable = (flags & 2) != 0;
        boolean filterable = (flags & 4) != 0;
        boolean dropDown = (flags & 8) != 0;
        boolean allowBlank = (flags & 16) != 0;
        boolean editable = (flags & 32) != 0;
        boolean compact = (flags & 64) != 0;
        boolean outline = (flags & 128) != 0;
        boolean limitToList = (flags & 256) != 0;
        boolean hasMinMax = (flags & 512) != 0;
        int classType;
        // isNumeric and isDate are asked before this record's flag bits are applied below. When
        // the field is neither numeric nor a date, the two doubles are read and dropped.
        if (limitToList) {
            double minValue = recordStream.readDouble();
            double maxValue = recordStream.readDouble();
            if (field.isNumeric()) {
                field.setMinValue(minValue);
                field.setMaxValue(maxValue);
            } else if (field.isDate()) {
                field.setStartValue(minValue);
                field.setEndValue(maxValue);
            }
        }

        int blankCount = 0;
        int specialCount = 0;
        // The declared item count becomes sharedCount. Record 190 uses it to decide whether
        // finishItems runs.
        field.sharedCount = itemCount;
        field.setContainsSemiMixedTypes(hasSubtotals);
        field.setContainsNonDate(sortable);
        field.setContainsDate(filterable);
        field.setContainsString(dropDown);
        field.setContainsBlank(allowBlank);
        field.setContainsMixedTypes(editable);
        field.setContainsNumber(compact);
        field.setContainsInteger(outline);

        // continue and break inside the switch both lead to the next record. Only a 190 record or
        // the end of the stream leaves the loop, and the count check always follows.
        readLoop:
        while (true) {
            this.recordStream.nextRecord();
            classType = this.recordStream.getRecordType();
            if (classType == -1) {
                break;
            }

            switch (classType) {
                // Types 20 to 25 add one item each: a blank, a double, a boolean (byte equal to
                // 1), an error code converted through CellRecord, a length-prefixed string, or a
                // date stored as a short year, a short month and four bytes.
                case 20:
                    field.putBlank();
                    continue;
                case 21:
                    double d = recordStream.readDouble();
                    field.putDoubleValue(d);
                    continue;
                case 22:
                    boolean b = recordStream.readByte() == 1;
                    field.putBooleanValue(b);
                    continue;
                case 23:
                    byte errorCode = recordStream.readByte();
                    byte error = CellRecord.fromErrorCode(errorCode);
                    field.addErrorItem(error);
                    continue;
                case 24:
                    int strLen = recordStream.readInt();
                    String str = recordStream.readStringData((RichString) null, 0, strLen).toString();
                    field.putStringItem(str);
                    continue;
                case 25:
                    int year = recordStream.readShort();
                    short month = recordStream.readShort();
                    short day = recordStream.readByte();
                    short hour = recordStream.readByte();
                    short minute = recordStream.readByte();
                    short second = recordStream.readByte();
                    Calendar cal = Calendar.getInstance();
                    // Calendar.set takes a zero-based month, so a stored 0 means January, and the
                    // default lenient calendar rolls 12 over into January of the next year.
                    // Milliseconds are not set and keep the value from getInstance.
                    cal.set(year, month, day, hour, minute, second);
                    field.putCalendarValue(cal);
                    continue;
                case 27:
                    short shortVal = recordStream.readShort();
                    // When bit 2 of the short is set, the item is a length-prefixed string.
                    // Otherwise it is a blank. Either item is then marked with setBlank(true).
                    if ((shortVal & 4) != 0) {
                        strLen = recordStream.readInt();
                        String txt = recordStream.readStringData((RichString) null, 0, strLen).toString();
                        field.putStringItem(txt).setBlank(true);
                    } else {
                        field.putBlank().setBlank(true);
                    }
                    break;
                case 28:
                    // The short after the double is read so that the next record starts at the
                    // right place, and the item is a plain double.
                    double dval = recordStream.readDouble();
                    shortVal = recordStream.readShort();
                    boolean edit = (shortVal & 2) != 0;
                    field.putDoubleValue(dval);
                    break;
                case 30:
                    // An error byte is followed by a short, and the error is converted with
                    // CellRecord before it is added.
                    byte eval = recordStream.readByte();
                    shortVal = Short.valueOf(recordStream.readShort());
                    edit = (shortVal & 2) != 0;
                    field.addErrorItem(CellRecord.fromErrorCode(eval));
                    break;
                case 31:
                    int len = recordStream.readInt();
                    String sval = recordStream.readStringData((RichString) null, 0, len).toString();
                    // putStringItem must return a FormulaValue for this cast to hold.
                    FormulaValue ssi = (FormulaValue) field.putStringItem(sval);
                    // Bit 1 marks the string item as calculated. Bit 2 means a further
                    // length-prefixed string follows, which is consumed without being kept.
                    shortVal = recordStream.readShort();
                    boolean active = (shortVal & 2) != 0;
                    if (active) {
                        ssi.setCalculated(true);
                    }

                    if ((shortVal & 4) != 0) {
                        len = recordStream.readInt();
                        recordStream.readStringData((RichString) null, 0, len);
                    }
                    break;
                case 32:
                    // The date fields come first, then the flag short and an optional skipped
                    // string. The Calendar is built only after the whole record has been read.
                    year = recordStream.readShort();
                    month = recordStream.readShort();
                    day = recordStream.readByte();
                    hour = recordStream.readByte();
                    minute = recordStream.readByte();
                    second = recordStream.readByte();
                    shortVal = recordStream.readShort();
                    if ((shortVal & 4) != 0) {
                        len = recordStream.readInt();
                        recordStream.readStringData((RichString) null, 0, len);
                    }

                    cal = Calendar.getInstance();
                    cal.set(year, month, day, hour, minute, second);
                    field.putCalendarValue(cal);
                    break;
                case 190:
                    // The field is reset, and finishItems runs only when the declared count was
                    // positive. Then the loop ends.
                    field.reset();
                    if (field.sharedCount > 0) {
                        field.finishItems();
                    }
                    break readLoop;
                case 191:
                    // A short chooses one value type by the first set bit, in the order 1, 2, 4,
                    // 16, 32, 256, and then count values of that type are read. For example, flags
                    // of 3 read count doubles. Flags with none of these bits read nothing further.
                    shortVal = recordStream.readShort();
                    int count = recordStream.readInt();
                    int i;
                    if ((shortVal & 1) != 0) {
                        for (i = 0; i < count; ++i) {
                            d = recordStream.readDouble();
                            field.putDoubleValue(d);
                        }
                        continue;
                    }

                    if ((shortVal & 2) != 0) {
                        for (i = 0; i < count; ++i) {
                            len = recordStream.readInt();
                            sval = recordStream.readStringData((RichString) null, 0, len).toString();
                            field.putStringItem(sval);
                        }
                        continue;
                    }

                    if ((shortVal & 4) != 0) {
                        for (i = 0; i < count; ++i) {
                            b = recordStream.readByte() == 1;
                            field.putBooleanValue(b);
                        }
                        continue;
                    }

                    if ((shortVal & 16) != 0) {
                        for (i = 0; i < count; ++i) {
                            eval = recordStream.readByte();
                            error = CellRecord.fromErrorCode(eval);
                            field.addErrorItem(error);
                        }
                        continue;
                    }

                    if ((shortVal & 32) != 0) {
                        for (i = 0; i < count; ++i) {
                            year = recordStream.readShort();
                            month = recordStream.readShort();
                            day = recordStream.readByte();
                            hour = recordStream.readByte();
                            minute = recordStream.readByte();
                            second = recordStream.readByte();
                            cal = Calendar.getInstance();
                            cal.set(year, month, day, hour, minute, second);
                            field.putCalendarValue(cal);
                        }
                    } else {
                        if ((shortVal & 256) != 0) {
                            for (i = 0; i < count; ++i) {
                                field.putBlank();
                            }
                        }
                    }
                    break;
                case 192:
                    break;
                default:
                    recordStream.printRecordId(classType);
            }
        }

        // Throws AssertionError when the number of items added differs from the declared count.
        // This also applies when the stream ended before a 190 record.
        if (field.getItemCount() != itemCount) {
            throw new AssertionError();
        }
    }

    /**
     * Reads two group base ints and then item records up to 220 or the end of the stream. Along
     * the way, 221 sets an expected count, 222 checks it, 223 reads numeric grouping and 225 reads
     * index lists.
     */
    private void readFieldDetails(WorkbookSheet pivotCache, FieldValue field, boolean isSingleDetail) throws XlsException, IOException {
        if (field == null) {
            throw new AssertionError();
        }

        int groupBase = recordStream.readInt();
        int defaultGroupBase = recordStream.readInt();
        // The field counts as its own base when the second int is negative or equals its
        // getLegacyNewIndex. This must match the allFirst value passed in, otherwise
        // AssertionError is thrown. For example, -1 is allowed only while every field so far has
        // had the pivot flag.
        boolean singleDetail = defaultGroupBase < 0 || defaultGroupBase == field.getLegacyNewIndex();
        if (singleDetail != isSingleDetail) {
            throw new AssertionError();
        }

        // setDiscrete receives true only when the base field, either this field or the one at
        // defaultGroupBase, is neither numeric nor a date.
        FieldValue baseField = singleDetail ? field : pivotCache.cellAt(defaultGroupBase);
        boolean groupable = !baseField.isNumeric() && !baseField.isDate();
        field.setDiscrete(groupable);
        field.setUnderline(groupBase >= 0);
        field.setGroupRange(groupBase, defaultGroupBase);
        // The count stays 0 until a 221 record arrives, so a 222 record before any 221 record
        // compares against 0.
        int itemCount = 0;

        readLoop:
        while (true) {
            recordStream.nextRecord();
            int classType = recordStream.getRecordType();
            // Item records use the same layouts as in readFieldProperties. Here, a 191 record uses
            // an else-if chain with the same first-match bit order.
            switch (classType) {
                case 20:
                    field.putBlank();
                    break;
                case 21:
                    double d = recordStream.readDouble();
                    field.putDoubleValue(d);
                    break;
                case 22:
                    boolean b = recordStream.readByte() == 1;
                    field.putBooleanValue(b);
                    break;
                case 23:
                    byte errorCode = recordStream.readByte();
                    byte error = CellRecord.fromErrorCode(errorCode);
                    field.addErrorItem(error);
                    break;
                case 24:
                    int strLen = recordStream.readInt();
                    String str = recordStream.readStringData((RichString) null, 0, strLen).toString();
                    field.putStringItem(str);
                    break;
                case 25:
                    int year = recordStream.readShort();
                    short month = recordStream.readShort();
                    byte day = recordStream.readByte();
                    byte hour = recordStream.readByte();
                    byte minute = recordStream.readByte();
                    byte second = recordStream.readByte();
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day, hour, minute, second);
                    field.putCalendarValue(cal);
                    break;
                case 191:
                    short flags2 = recordStream.readShort();
                    int valueCount = recordStream.readInt();
                    int i;
                    if ((flags2 & 1) != 0) {
                        for (i = 0; i < valueCount; ++i) {
                            d = recordStream.readDouble();
                            field.putDoubleValue(d);
                        }
                    } else if ((flags2 & 2) != 0) {
                        for (i = 0; i < valueCount; ++i) {
                            int valueStrLen = recordStream.readInt();
                            String sVal = recordStream.readStringData((RichString) null, 0, valueStrLen).toString();
                            field.putStringItem(sVal);
                        }
                    } else if ((flags2 & 4) != 0) {
                        for (i = 0; i < valueCount; ++i) {
                            b = recordStream.readByte() == 1;
                            field.putBooleanValue(b);
                        }
                    } else if ((flags2 & 16) != 0) {
                        for (i = 0; i < valueCount; ++i) {
                            byte eval = recordStream.readByte();
                            error = CellRecord.fromErrorCode(eval);
                            field.addErrorItem(error);
                        }
                    } else if ((flags2 & 32) != 0) {
                        for (i = 0; i < valueCount; ++i) {
                            year = recordStream.readShort();
                            month = recordStream.readShort();
                            day = recordStream.readByte();
                            hour = recordStream.readByte();
                            minute = recordStream.readByte();
                            second = recordStream.readByte();
                            cal = Calendar.getInstance();
                            cal.set(year, month, day, hour, minute, second);
                            field.putCalendarValue(cal);
                        }
                    } else if ((flags2 & 256) != 0) {
                        for (i = 0; i < valueCount; ++i) {
                            field.putBlank();
                        }
                    }
                    break;
                case 192:
                case 224:
                    break;
                case -1:
                // Either the end of the stream or a 220 record ends the group. Unlike
                // readFieldProperties, this method makes no final count check.
                case 220:
                    break readLoop;
                case 221:
                    // The 222 check compares against this count. It is the group count for
                    // range groups and the item count for discrete groups.
                    itemCount = recordStream.readInt();
                    break;
                case 222:
                    // Discrete groups are checked with getItemCount, and all other fields with
                    // getValueCount.
                    if (!field.isTextGroup() && field.getValueCount() != itemCount) {
                        throw new AssertionError();
                    }

                    if (field.isTextGroup() && field.getItemCount() != itemCount) {
                        throw new AssertionError();
                    }
                    break;
                case 223:
                    // Numeric grouping is accepted only on fields that are not discrete groups, and
                    // index lists (225) only on discrete groups.
                    if (field.isTextGroup()) {
                        throw new AssertionError();
                    }

                    readNumericGroup(field);
                    break;
                case 225:
                    if (!field.isTextGroup()) {
                        throw new AssertionError();
                    }

                    readItemIndexes(field);
                    break;
                default:
                    recordStream.printRecordId(classType);
            }
        }

    }

    /**
     * Collects the ints of 26 records into an array whose final length equals the declared count.
     * More records than declared, fewer records by the end, or a negative count all throw
     * XlsException("InvalidFile").
     */
    private void readItemIndexes(FieldValue field) throws XlsException, IOException {
        int count = recordStream.readInt();
        if (count < 0) {
            throw new XlsException("InvalidFile");
        }

        // Capping the first allocation at 16 keeps a large declared count from allocating memory
        // before any record has arrived. A count of 0 gives an empty array, and then any 26 record
        // is rejected.
        int[] v = new int[Math.min(count, 16)];
        int pos = 0;

        while (true) {
            recordStream.nextRecord();
            int recordType = recordStream.getRecordType();

            switch (recordType) {
                case 26:
                    int index = recordStream.readInt();
                    // The bound check comes before the growth step, so the array never grows past
                    // count.
                    if (pos >= count) {
                        throw new XlsException("InvalidFile");
                    }

                    if (pos == v.length) {
                        // Growth doubles the length and adds one, capped at count, with long
                        // arithmetic so that the doubling cannot overflow. For example, a count of
                        // 40 grows the array from 16 to 33 and then to 40.
                        v = Arrays.copyOf(v, (int) Math.min((long) count, (long) v.length * 2 + 1));
                    }

                    v[pos++] = index;
                    break;
                case -1:
                case 226:
                    if (pos != count) {
                        throw new XlsException("InvalidFile");
                    }

                    // After the length check, the array is exactly count long and completely
                    // filled.
                    field.setDiscreteItems(v);
                    return;
                default:
                    recordStream.printRecordId(recordType);
            }
        }
    }

    private void readNumericGroup(FieldValue field) throws XlsException, IOException {
        short flags = recordStream.readShort();
        double numberingValue = recordStream.readDouble();
        double groupValue = recordStream.readDouble();
        double numericBy = recordStream.readDouble();
        // The low byte of the short is the group-by unit, and bits 8, 9 and 10 are auto start,
        // auto end and date. The three doubles are the start, the end and the interval.
        byte groupBy = (byte) (flags & 255);
        boolean useAutoStart = (flags & 256) != 0;
        boolean useAutoEnd = (flags & 512) != 0;
        boolean isDateField = (flags & 1024) != 0;
        field.setAutoStart(true);
        field.setAutoEnd(true);
        field.setGroupInterval(1.0D);
        field.setAutoStart(useAutoStart);
        field.setAutoEnd(useAutoEnd);
        // Both bounds are stored whatever the auto bits, as the XLSX reader does. The group-by unit is
        // set for dates only, whose serials are converted with the base field's date system.
        if (!isDateField) {
            field.setStartValue(numberingValue);
            field.setAmountSetting(numberingValue);
            field.setEndValue(groupValue);
            field.setEndAmountSetting(groupValue);
        } else {
            field.setGroupBy(groupBy);
            // Both serial numbers are converted with the date mode of the field's context before
            // they are stored as the start and end dates.
            Calendar minDate = DateUtil.dateToCalendar(DateUtil.serialToDate(field.getContext().getDateMode(), numberingValue));
            Calendar maxDate = DateUtil.dateToCalendar(DateUtil.serialToDate(field.getContext().getDateMode(), groupValue));
            field.setStartDate(minDate);
            field.setEndDate(maxDate);
        }

        // The interval from the record replaces the default of 1.0 set above, for numeric and date
        // groups alike.
        field.setGroupInterval(numericBy);
    }

}
