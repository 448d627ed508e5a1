/*
 * Serializes a pivot cache held in a WorkbookSheet in two forms: an XML pivotCacheDefinition
 * written through XmlWriter, and a nested run of typed binary records written through
 * RecordWriter. Both entry points first copy the calculated item count into a field, then walk the
 * same sections: source, fields (with shared items and groups, recursing into child fields),
 * calculated items, hierarchies, KPIs, dimensions, measure groups, maps and extensions. The XML
 * path places calculated items after KPIs, while the binary path writes them right after the
 * fields. The source section must come before the fields because it sets hasConnection, which
 * decides whether shared item values are listed.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.IntValue;
import com.selnotia.opc.Relationship;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.RecordWriter;
import com.selnotia.spreadsheet.RichTextWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellValue;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * Writes a WorkbookSheet object as an XML definition or as binary records.
 */
public class PivotCacheWriter {
  private final Workbook workbook;
  /** The writer of the file, which numbers its number formats. */
  private final RichTextWriter styles;
  /**
   * Copied from the cache at the start of writeDefinition and writeBinary; the calculated item
   * writers loop over this many indexes instead of asking the cache again.
   */
  private int calculatedItemCount;
  /**
   * Set while writing the cache source and read later by both shared item writers, which list
   * individual item values only when this is true or the field's getWrapText() is true.
   */
  private boolean hasConnection = false;

  /**
   * The styles writer maps each field's number format to the numFmtId written on every XML
   * cacheField.
   */
  public PivotCacheWriter(Workbook wb, RichTextWriter styles) {
    this.workbook = wb;
    this.styles = styles;
  }

  /**
   * Writes a complete XML document into sw, with the XML declaration first and
   * pivotCacheDefinition as the root. sourceId, when not null, becomes the r:id attribute. Root
   * attributes come from cache flags, and then the child sections follow in a fixed order.
   */
  public void writeDefinition(WorkbookSheet cache, String sourceId,
      StringWriter sw) throws IOException {
    XmlWriter writer = new XmlWriter(sw);
    this.calculatedItemCount = cache.getCalculatedItemCount();

    writer.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    writer.openElement("pivotCacheDefinition");
    writer.writeRawAttribute("xmlns",
       "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    writer.writeRawAttribute("xmlns:r",
       "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

    if (sourceId != null) {
      writer.writeRawAttribute("r:id", sourceId);
    }
    // A locked cache is marked invalid="1".
    if (cache.isLocked()) {
      writer.writeBooleanAttribute("invalid", true);
    }

    // saveData is written only when it is false.
    if (!cache.isSaveData()) {
      writer.writeBooleanAttribute("saveData", false);
    }
    // By Java precedence this reads (not locked and not background query) or refresh required. For
    // example, locked=false with backgroundQuery=false writes refreshOnLoad="1", and so does any
    // cache with isRefreshRequired() true.
    if (!cache.isLocked() && !cache.isBackgroundQuery() || cache.isRefreshRequired()) {
      writer.writeBooleanAttributeIfChanged("refreshOnLoad", true, false);
    }

    // Refresh is turned off when the source type code has no name in sourceTypeName, which covers
    // every code outside 0 to 4.
    if (this.isSourceUnresolved(cache)) {
      writer.writeBooleanAttribute("enableRefresh", false);
    }
    // refreshedBy is XML-escaped first. refreshedDate is the double from the cache turned into
    // text by String.valueOf, so 45000.5 is written as "45000.5" and 45000 as "45000.0".
    writer.writeRawAttribute("refreshedBy", RichTextWriter.escapeXml(cache.getRefreshedBy()));
    writer
        .writeRawAttribute("refreshedDate", String.valueOf(cache.getRefreshedDate()));

    if (cache.isBackgroundQuery()) {
      writer.writeStringAttribute("backgroundQuery", "1");
    }
    // The three version numbers and recordCount are always written, even when they are zero.
    writer.writeRawIntAttribute("createdVersion", cache.getCreatedVersion());
    writer.writeRawIntAttribute("refreshedVersion", cache.getRefreshedVersion());
    writer.writeRawIntAttribute("minRefreshableVersion",
        cache.getMinRefreshableVersion());
    writer.writeRawIntAttribute("recordCount", cache.getRecordCount());

    if (cache.isUpgradeOnRefresh()) {
      writer.writeBooleanAttributeIfChanged("upgradeOnRefresh", true, false);
    }
    if (cache.supportSubquery) {
      writer.writeStringAttribute("supportSubquery", "1");
    }
    if (cache.supportAdvancedDrill) {
      writer.writeStringAttribute("supportAdvancedDrill", "1");
    }
    // The child elements are written in this order. Each helper either writes its section or
    // returns without output when the cache has nothing for it, except writeKpis, which always
    // writes a kpis element.
    this.writeCacheSource(cache, writer);
    this.writeCacheFields(cache, writer);
    this.writeCacheHierarchies(cache, writer);
    this.writeKpis(cache, writer);
    this.writeCalculatedItems(cache, writer);
    this.writeDimensions(cache, writer);
    this.writeMeasureGroups(cache, writer);
    this.writeMaps(cache, writer);
    this.writeExtensions(cache, writer);
    // Closes pivotCacheDefinition.
    writer.closeElement();
  }

  /**
   * Extension XML already stored on the cache is written as it stands and takes the place of the
   * generated block. Without it, an extLst is generated only when hasExtLst is set, and it carries
   * only the flags that are true plus a nonzero pivotCacheId.
   */
  private void writeExtensions(WorkbookSheet cache, XmlWriter writer) {
    String xml = cache.extensionXml;
    if (xml != null) {
      writer.writeContent(xml, true);
    } else {
      boolean slicerData = cache.slicerData;
      boolean svNv = cache.subqueryNonVisual;
      boolean svCm = cache.subqueryCalcMem;
      boolean svAm = cache.addCalcMems;
      int pcId = cache.pivotCacheId;
      // When hasExtLst is false and no stored XML exists, the section is left out completely.
      if (cache.hasExtLst) {
        writer.openElement("extLst");
        writer.openElement("ext");
        writer.writeStringAttribute("uri",
            "{725AE2AE-9491-48be-B2B4-4EB974FC3084}");
        writer.writeQualifiedAttribute("xmlns", "x14", null,
            "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
        writer.openElement("x14:pivotCacheDefinition");
        if (slicerData)
          writer.writeStringAttribute("slicerData", "1");
        // pivotCacheId 0 is left out of the XML, while the binary writer always writes the id.
        if (pcId != 0)
          writer.writeIntAttribute("pivotCacheId", pcId);
        if (svNv)
          writer.writeStringAttribute("supportSubqueryNonVisual", "1");
        if (svCm)
          writer.writeStringAttribute("supportSubqueryCalcMem", "1");
        if (svAm)
          writer.writeStringAttribute("supportAddCalcMems", "1");
        // Three closes match, in reverse order, the x14 element, ext and extLst opened above.
        writer.closeElement();
        writer.closeElement();
        writer.closeElement();
      }
    }
  }

  /**
   * True exactly when the source type code has no name: sourceTypeName returns null for any code
   * other than 0 to 4.
   */
  private boolean isSourceUnresolved(WorkbookSheet cache) {
    int type = cache.getSourceType();
    String typeStr;
    typeStr = this.sourceTypeName(type);
    return (typeStr == null);
  }

  /**
   * Maps source type codes to the cacheSource type text. Codes 0 and 3 both give "worksheet", and
   * both lead to a worksheetSource element in writeCacheSource. Any other code, for example 5,
   * gives null.
   */
  private String sourceTypeName(int sourceType) {
    switch (sourceType) {
    case 0:
      return "worksheet";
    case 1:
      return "external";
    case 2:
      return "consolidation";
    case 3:
      return "worksheet";
    case 4:
      return "scenario";
    default:
      return null;
    }
  }

  /**
   * Writes the cacheSource element. A connection id takes precedence over the source type, and an
   * optional sourceConnection extension is written inside cacheSource before the worksheetSource
   * child. This method also sets hasConnection, which the later shared items code reads.
   */
  private void writeCacheSource(WorkbookSheet cache, XmlWriter writer)
      throws IOException {
    writer.openElement("cacheSource");
    String typeStr = null;
    int type = cache.getSourceType();
    typeStr = this.sourceTypeName(type);

    // connectionId decides the type attribute below, whatever getSourceType() returns.
    String connId = cache.connectionId;
    // unknown source types are written as worksheet
    if (this.isSourceUnresolved(cache))
      typeStr = "worksheet";

    // Must be assigned before writeCacheFields runs, because writeSharedItems reads it to decide
    // whether item values are listed.
    hasConnection = cache.hasConnection();

    // Any connection id makes the source external, even when the type code says worksheet; such a
    // source also gets no worksheetSource.
    if (connId != null) {
      writer.writeStringAttribute("type", "external");
      writer.writeStringAttribute("connectionId",connId);
    } else {
      writer.writeStringAttribute("type", typeStr);
    }
    // The connection name goes in its own extLst inside cacheSource. The three closes below end
    // sourceConnection, ext and extLst.
    String connName = cache.sourceConnectionName;
    if (connName != null) {
      writer.openElement("extLst");
      writer.openElement("ext");
      writer.writeStringAttribute("uri",
          "{F057638F-6D5F-4e77-A914-E7F072B9BCA8}");
      writer.writeQualifiedAttribute("xmlns", "x14", null,
          "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
      writer.openElement("x14:sourceConnection");
      writer.writeStringAttribute("name", connName);
      writer.closeElement();
      writer.closeElement();

      writer.closeElement();
    }

    // A worksheetSource is written only for codes 0 and 3 without a connection. It is chosen in
    // this order: a defined name, then a worksheet source name (with optional r:id), then an
    // explicit ref and sheet.
    if ((type == 0 || type == 3)
        && connId == null) {
      // A defined name wins over getWorksheetSourceName() here. The binary writer reverses this
      // order when both are present.
      DefinedName name = cache.getNamedRange();
      if (name != null) {
        writer.openElement("worksheetSource");
        writer.writeStringAttribute("name", name.getName());
        writer.closeElement();
      } else {
        String sourceName =  cache.getWorksheetSourceName();
        Relationship rel = cache.sourceTarget;
        if (sourceName != null) {
          writer.openElement("worksheetSource");
          writer.writeStringAttribute("name", sourceName);
          if (rel != null)
            writer.writeStringAttribute("r:id", rel.getTarget());
          writer.closeElement();
        } else {
          // Fallback with no name: the source range is required to be non-null here, as its bounds
          // are read directly.
          writer.openElement("worksheetSource");
          com.selnotia.ss.CellRange range = cache.getSourceRange();
          // CellRange2 takes first row, first column, last row, last column, and its string form
          // becomes ref. The sheet name is XML-escaped.
          writer.writeStringAttribute("ref", new CellRange2(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()).toString());
          writer.writeStringAttribute("sheet", RichTextWriter.escapeXml(cache.getSheetName()));
          if (rel != null)
            writer.writeStringAttribute("r:id", rel.getTarget());
          writer.closeElement();
        }
      }
    }
    writer.closeElement(); // cacheSource
  }

  /**
   * Writes nothing when the cache has no maps. Otherwise each entry gives one map element with its
   * dimension and measureGroup indexes, in list order.
   */
  private void writeMaps(WorkbookSheet cache, XmlWriter writer) {
    int mapCount = cache.getMaps().size();
    if (mapCount <= 0)
      return;
    writer.openElement("maps");
    writer.writeIntAttribute("count", mapCount);
    for (MapEntry map : cache.getMaps()) {
      writer.openElement("map");
      writer.writeIntAttribute("dimension", map.dimension);
      writer.writeIntAttribute("measureGroup", map.measureGroup);
      writer.closeElement();
    }
    writer.closeElement();
  }

  /**
   * Writes nothing when there are no measure groups. Otherwise each group gives its name and
   * caption as they are.
   */
  private void writeMeasureGroups(WorkbookSheet cache, XmlWriter writer) {
    int count = cache.getMeasureGroups().size();
    if (count <= 0)
      return;
    writer.openElement("measureGroups");
    writer.writeIntAttribute("count", count);
    for (MeasureGroup group : cache.getMeasureGroups()) {
      writer.openElement("measureGroup");
      writer.writeStringAttribute("name", group.name);
      writer.writeStringAttribute("caption", group.caption);
      writer.closeElement();
    }
    writer.closeElement();
  }

  /**
   * Writes nothing when there are no dimensions. The three PivotFieldInfo strings go to the
   * attributes as name to name, caption to uniqueName and format to caption. The binary writer
   * emits the same three strings in the same order.
   */
  private void writeDimensions(WorkbookSheet cache, XmlWriter writer) {
    int count = cache.getDimensions().size();
    if (count <= 0)
      return;
    writer.openElement("dimensions");
    writer.writeIntAttribute("count", count);
    for (PivotFieldInfo dim : cache.getDimensions()) {
      writer.openElement("dimension");
      if (dim.hidden) {
        // Written only inside the hidden test, so the value is always "1". When the flag is false
        // the attribute is simply left out.
        writer.writeStringAttribute("measure", dim.hidden ? "1" : "0");
      }
      writer.writeStringAttribute("name", dim.name);
      writer.writeStringAttribute("uniqueName", dim.caption);
      writer.writeStringAttribute("caption", dim.format);
      writer.closeElement();
    }
    writer.closeElement();
  }

  /**
   * Unlike the other optional sections, an empty KPI list still produces kpis with count="0". The
   * binary writer writes nothing at all in that case.
   */
  private void writeKpis(WorkbookSheet cache, XmlWriter writer) {
    int count = cache.getKpis().size();
    if (count <= 0) {
      // Empty-list case: the element is opened, given its zero count, and closed before returning.
      writer.openElement("kpis");
      writer.writeStringAttribute("count", "0");
      writer.closeElement();
      return;
    }

    writer.openElement("kpis");
    writer.writeIntAttribute("count", count);
    for (Kpi kpi : cache.getKpis()) {
      writer.openElement("kpi");
      writer.writeStringAttribute("uniqueName", kpi.uniqueName);
      writer.writeStringAttribute("caption", kpi.caption);
      writer.writeStringAttribute("measureGroup", kpi.measureGroup);
      writer.writeStringAttribute("value", kpi.value);
      writer.writeStringAttribute("goal", kpi.goal);
      writer.writeStringAttribute("status", kpi.status);
      writer.writeStringAttribute("trend", kpi.trend);
      writer.closeElement();
    }
    writer.closeElement();
  }

  /**
   * Writes nothing when the list is empty. Otherwise each hierarchy gets uniqueName, caption and
   * count, plus optional attributes that appear only when set.
   */
  private void writeCacheHierarchies(WorkbookSheet cache, XmlWriter writer) {
    int size = cache.getCacheHierarchies().size();
    if (size <= 0)
      return;
    writer.openElement("cacheHierarchies");
    writer.writeIntAttribute("count", size);
    for (CacheHierarchy item : cache.getCacheHierarchies()) {
      writer.openElement("cacheHierarchy");
      writer.writeStringAttribute("uniqueName", item.uniqueName);
      writer.writeStringAttribute("caption", item.caption);
      // Each of these boolean attributes is written only when true, so its value is always "1".
      // The ternaries never reach "0".
      if (item.measure)
        writer.writeStringAttribute("measure", item.measure ? "1" : "0");
      if (item.attribute)
        writer.writeStringAttribute("attribute", item.attribute ? "1" : "0");
      if (item.time)
        writer.writeStringAttribute("time", item.time ? "1" : "0");
      if (item.keyAttribute)
        writer.writeStringAttribute("keyAttribute", item.keyAttribute ? "1" : "0");
      if (item.defaultMemberUniqueName != null)
        writer.writeStringAttribute("defaultMemberUniqueName", RichTextWriter.escapeXml(
            item.defaultMemberUniqueName));
      if (item.allUniqueName != null)
        writer.writeStringAttribute("allUniqueName", item.allUniqueName);
      if (item.dimensionUniqueName != null)
        writer.writeStringAttribute("dimensionUniqueName",
            item.dimensionUniqueName);
      if (item.displayFolder != null)
        writer.writeStringAttribute("displayFolder", item.displayFolder);
      if (item.measureGroup != null)
        writer.writeStringAttribute("measureGroup", item.measureGroup);
      // count is written for every hierarchy, even when it is zero.
      writer.writeIntAttribute("count", item.count);
      if (item.oneField)
        writer.writeStringAttribute("oneField", item.oneField ? "1" : "0");
      if (item.memberValueDatatype != 0)
        writer.writeIntAttribute("memberValueDatatype", item.memberValueDatatype);
      // unbalanced is a nullable Boolean. null leaves it out, while false is written as "0". This
      // is the only hierarchy flag that can be written as "0".
      if (item.unbalanced != null)
        writer.writeStringAttribute("unbalanced", item.unbalanced ? "1" : "0");
      if (item.hidden)
        writer.writeStringAttribute("hidden", item.hidden ? "1" : "0");
      // Each index in fieldUsages becomes one fieldUsage element, in list order. A null or empty
      // list leaves out fieldsUsage.
      if (item.fieldUsages != null && item.fieldUsages.size() > 0) {
        writer.openElement("fieldsUsage");
        writer.writeIntAttribute("count", item.fieldUsages.size());
        for (int x : item.fieldUsages) {
          writer.openElement("fieldUsage");
          writer.writeIntAttribute("x", x);
          writer.closeElement();
        }
        writer.closeElement();
      }
      writer.closeElement();// item
    }
    writer.closeElement();
  }

  /**
   * Writes every cache field by index from 0 to getCellCount()-1. The count attribute is written
   * even when it is zero, which gives an empty cacheFields element.
   */
  private void writeCacheFields(WorkbookSheet cache, XmlWriter writer)
      throws IOException {

    writer.openElement("cacheFields");
    int nFields = cache.getCellCount();
    writer.writeIntAttribute("count", nFields);
    for (int i = 0; i < nFields; i++) {
      FieldValue field = cache.cellAt(i);
      this.writeCacheField(field, writer);
    }
    writer.closeElement(); // cacheFields
  }

  private void writeCacheField(FieldValue field, XmlWriter writer)
      throws IOException {

    // recalculate() runs before any flag is read, because the type summaries and grouping state below
    // come from the field. writeBinaryCacheField does the same.
    field.recalculate();
    writer.startElement("cacheField");
    // The field name is converted with toString and XML-escaped before it is written.
    writer.writeStringAttribute("name", RichTextWriter.escapeXml(field.getName()
        .toString()));
    if (field.caption != null)
      writer.writeStringAttribute("caption", field.caption);
    if (field.propertyName != null)
      writer.writeStringAttribute("propertyName", field.propertyName);
    // numFmtId is always written. Its value comes from the styles writer's numbering of this
    // field's format.
    writer.writeIntAttribute("numFmtId",
        styles.pivotFormatId(field.getStyleRef()));

    // A formula field writes its formula text here and, further down, databaseField="0".
    if (field.getFixed()) {
      writer.writeStringAttribute("formula", field.getFormulaText());
    }

    // hierarchy and level are left out when they are 0.
    if (field.hierarchy != 0)
      writer.writeIntAttribute("hierarchy", field.hierarchy);
    if (field.level != 0)
      writer.writeIntAttribute("level", field.level);
    // databaseField="0" marks fields not backed by a source column: formula fields and groupings
    // of another field that are not discrete. All other fields rely on the default.
    if (field.getFixed() || (field.isRangeGroup() && !field.isTextGroup())) {
      writer.writeIntAttribute("databaseField", 0);
    }

    // mappingCount appears only for a non-empty list, and the matching mpMap children are written
    // after fieldGroup.
    if (field.mappingIndexes != null && field.mappingIndexes.size() > 0) {
      writer.writeIntAttribute("mappingCount", field.mappingIndexes.size());
    }
    if (field.memberPropertyField) {
      writer.writeStringAttribute("memberPropertyField", "1");
    }
    // Shared items come before fieldGroup. A non-discrete group of another field writes no shared
    // items of its own.
    if (!field.isRangeGroup() || field.isTextGroup()) {
      this.writeSharedItems(field, writer);
    }

    // fieldGroup follows sharedItems, and a field can have both.
    if (field.hasGroup()) {
      this.writeFieldGroup(field, writer);
    }
    if (field.mappingIndexes != null && field.mappingIndexes.size() > 0) {
      writeMpMaps(field, writer);
    }
    writer.closeElement(); // cacheField
  }

  /**
   * Writes one mpMap per mapping index, in list order. The caller guarantees the list is not null.
   */
  private void writeMpMaps(FieldValue field, XmlWriter writer) {
    for (int i = 0; i < field.mappingIndexes.size(); i++) {
      int n = field.mappingIndexes.get(i);
      writer.openElement("mpMap");
      writer.writeIntAttribute("v", n);
      writer.closeElement();
    }

  }

  /**
   * Writes the fieldGroup element. The par attribute is written only for a field with a parent.
   * For base, case analysis of the two tests below shows it is left out only when the field is
   * both a range group and a text group while getGrouped() and getShrink() are both false.
   */
  private void writeFieldGroup(FieldValue field, XmlWriter writer)
      throws IOException {

    writer.openElement("fieldGroup");
    if (field.hasParent())
      writer.writeIntAttribute("par", field.getParentIndex());

    // Example: isRangeGroup true, isTextGroup true, getGrouped false, getShrink false. The first
    // test fails, the second fails because both group flags are set, and so no base is written.
    if (field.getGrouped() || field.getShrink())
      writer.writeIntAttribute("base", field.getBaseIndex());
    else if (!field.isRangeGroup() || !field.isTextGroup())
      writer.writeIntAttribute("base", field.getBaseIndex());

    // Exactly one of three cases applies: range but not text writes discretePr, not range writes
    // rangePr, and range with text writes neither.
    if (field.isRangeGroup() && !field.isTextGroup()) {
      this.writeDiscretePr(field, writer);
    } else if (!field.isRangeGroup()) {
      this.writeRangePr(field, writer);
    }
    // Group items are written for every case except a field that is both a range group and a text
    // group.
    if (!field.isRangeGroup() || !field.isTextGroup()) {
      this.writeGroupItems(field, writer);
    }
    writer.closeElement();
  }

  /**
   * Writes the groupItems element. When not a text group, the field's indexed items are written as
   * shared item elements. When a text group, the child fields are written instead.
   */
  private void writeGroupItems(FieldValue field, XmlWriter writer)
      throws IOException {

    writer.openElement("groupItems");
    // Of the states the caller allows, range without text and neither flag both take this branch.
    // Only "not range but text" goes to the nested-field branch.
    if (field.isRangeGroup() || !field.isTextGroup()) {
      if (field.isTextGroup()) {
        // Reached only if called for a field that is both a range group and a text group, a state
        // writeFieldGroup filters out before calling.
        throw new AssertionError();
      } else {
        // Items come from getIndexedItem and use the same element names as shared items, for
        // example n for a number.
        int count = field.getItemCount();
        writer.writeIntAttribute("count", count);
        for (int i = 0; i < count; i++) {
          com.selnotia.ss.pivot.CellValue item = field.getIndexedItem(i);
          this.writeSharedItem(item,writer);
        }
      }
    } else {
      // A non-range group lists its items as nested cacheField elements. This recurses through
      // writeCacheField, which also runs recalculate() on each child.
      int count = field.getRangeCount();
      writer.writeIntAttribute("count", count);
      for (int i = 0; i < count; i++) {
        FieldValue rf = field.getRangeItem(i);
        this.writeCacheField(rf, writer);
      }
    }
    writer.closeElement();
  }

  private void writeRangePr(FieldValue field, XmlWriter writer)
      throws IOException {
    writer.openElement("rangePr");
    // autoStart and autoEnd are always written, as "1" or "0", in both the date and the number
    // case.
    writer.writeStringAttribute("autoStart", field.isAutoStart() ? "1" : "0");
    writer.writeStringAttribute("autoEnd", field.isAutoEnd() ? "1" : "0");
    // Date mode writes groupBy, startDate and endDate as ISO text. Number mode writes startNum and
    // endNum.
    if (field.isDateMode()) {
      int groupBy = field.getGroupBy();
      // A groupBy code outside 0 to 7 makes dateGroupByName return null.
      String gpName = dateGroupByName(groupBy);
      writer.writeStringAttribute("groupBy", gpName);
      
      String start = XmlWriter.formatDateTimeIso(field.getStartDate());
      String end = XmlWriter.formatDateTimeIso(field.getEndDate());
      
      writer.writeStringAttribute("startDate", start);
      writer.writeStringAttribute("endDate", end);
      // In date mode the interval is written only for hours (3) or days (4) on a field with no
      // parent, and only when it is not 1. For example, grouping by 7 days writes groupInterval,
      // while 7 months writes none.
      double interval = field.getGroupInterval();
      
      // hours or days grouping without parent keeps its interval
      if ((groupBy == 3 || groupBy == 4) && !field.hasParent()) {
         if (interval != 1) {
            writer.writeDoubleAttribute("groupInterval", interval);
         }
      }
      
    } else {
      
      // startNum and endNum are always written in number mode. The interval follows the omit-if-1
      // rule below.
      writer.writeDoubleAttribute("startNum", field.getStartValue());
      writer.writeDoubleAttribute("endNum", field.getEndValue());
      double interval = field.getGroupInterval();
      // omit if 1
      if (interval != 1)
        writer.writeDoubleAttribute("groupInterval", interval);
    }
    writer.closeElement();
  }

  /**
   * Turns a date groupBy code into its XML name: 0 range, 1 seconds, up to 7 years. Any other code
   * gives null. The binary writer stores the same code in the low byte of its range flags.
   */
  private String dateGroupByName(int groupBy) {
    String gpName;

    switch (groupBy) {
    case 0:
      gpName = "range";
      break;
    case 1:
      gpName = "seconds";
      break;
    case 2:
      gpName = "minutes";
      break;
    case 3:
      gpName = "hours";
      break;
    case 4:
      gpName = "days";
      break;
    case 5:
      gpName = "months";
      break;
    case 6:
      gpName = "quarters";
      break;
    case 7:
      gpName = "years";
      break;
    default:
      gpName = null;
    }
    return gpName;
  }

  private void writeDiscretePr(FieldValue field, XmlWriter writer)
      throws IOException {
    writer.openElement("discretePr");
    // Writes the discrete count, then one x element per index from getDiscreteValue, in order.
    int count = field.getDiscreteCount();
    writer.writeIntAttribute("count", count);
    for (int i = 0; i < count; i++) {
      writer.openElement("x");
      writer.writeIntAttribute("v", field.getDiscreteValue(i));
      writer.closeElement();
    }
    writer.closeElement();
  }

  /**
   * Writes the sharedItems element, or nothing at all when getSizeCount() is below 1. The type
   * flags are always evaluated. Date or numeric bounds are added only for a grouped field, and
   * item values are listed only when hasConnection or getWrapText() is true.
   */
  private void writeSharedItems(FieldValue field, XmlWriter writer)
      throws IOException {

    int count = field.getSizeCount();
    if (count < 1)
      return;

    writer.openElement("sharedItems");
    // Each flag is compared with its schema default and written only when it differs. Semi-mixed,
    // non-date and string default to true, the rest to false. For example, isFormulaFlag() false
    // writes containsString="0", while isEmptyFlag() false writes nothing.
    writer.writeBooleanAttributeIfChanged("containsSemiMixedTypes",
        field.getVertical(), true);
    // containsNonDate is the inverse of getEnabled(): an enabled field gives false, which differs
    // from the default true and is written as "0".
    writer.writeBooleanAttributeIfChanged("containsNonDate", !field.getEnabled(),
        true);
    writer.writeBooleanAttributeIfChanged("containsDate", field.getGrouped(),
        false);
    writer.writeBooleanAttributeIfChanged("containsString", field.isFormulaFlag(),
        true);
    writer.writeBooleanAttributeIfChanged("containsBlank", field.isEmptyFlag(),
        false);
    writer.writeBooleanAttributeIfChanged("containsMixedTypes",
        field.isNotedFlag(), false);
    writer.writeBooleanAttributeIfChanged("containsNumber",
        field.getShrink(), false);
    writer.writeBooleanAttributeIfChanged("containsInteger",
        field.getRotated(), false);

    // Date bounds take priority over numeric bounds. A field whose getGrouped() and getShrink()
    // are both true writes minDate and maxDate only.
    if (field.hasGroup() && field.getGrouped()) {
      // The stored serial numbers are turned into calendars from the shared base date and passed
      // through adjustDate before ISO formatting. The max serial is cast to long before
      // conversion.
      Calendar min = PivotDates.fromSerial(PivotDefaults.getBaseDate(), field.getMinDateSerial());
      min = PivotDates.adjustDate(min);
      writer.writeRawAttribute("minDate", XmlWriter.formatDateTimeIso(min));
      Calendar max = PivotDates.fromSerial(PivotDefaults.getBaseDate(), (long) field.getMaxDateSerial());
      max = PivotDates.adjustDate(max);
      writer.writeRawAttribute("maxDate", XmlWriter.formatDateTimeIso(max));
    } else if (field.hasGroup() && field.getShrink()) {
      writer.writeRawDoubleAttribute("minValue", field.getMinValue());
      writer.writeRawDoubleAttribute("maxValue", field.getMaxValue());
    }
    // Without a connection or getWrapText(), the element carries only the flags and bounds: no
    // count attribute and no items.
    if (hasConnection || field.getWrapText()) {
      writer.writeRawIntAttribute("count", count);
      for (int i = 0; i < count; i++) {
        com.selnotia.ss.pivot.CellValue item = field.peekItem(i);
        // The shared base date is set on each item before writing, so date items convert against
        // the same base the bounds use.
        item.setBaseDate(PivotDefaults.getBaseDate());
        this.writeSharedItem(item,writer);
      }
    }

    writer.closeElement();
  }

  private void writeSharedItem(com.selnotia.ss.pivot.CellValue item, XmlWriter writer)
      throws IOException {

    // Picks the element name by kind, tested in this order, so number wins if several tests hold;
    // a date item, whose number is its serial date, is written as a date.
    // An item of no known kind is written as "e" with no value.
    String name;
    if (item.isNumber() && !item.isDate()) {
      name = "n";
    } else if (item.isString()) {
      name = "s";
    } else if (item.isDate()) {
      name = "d";
    } else if (item.isBoolean()) {
      name = "b";
    } else if (item.isMissingItem()) {
      name = "m";
    } else if (item.isError()) {
      name = "e";
    } else {
      name = "e";
    }

    // The element name chosen above also decides which value test applies below, in the same
    // order.
    writer.openElement(name);
    if (item.isNumber() && !item.isDate()) {
      // The number is written with String.valueOf of the double, so 3 becomes "3.0" and 0.25
      // becomes "0.25".
      writer.writeStringAttribute("v", String.valueOf(item.getNumberValue()));
    } else if (item.isString()) {
      String value = item.getStringValue();
      writer.writeStringAttribute("v", RichTextWriter.escapeXml(value));
      // A string item marked as a formula also gets f="1".
      if (item.isFormula()) {
        writer.writeStringAttribute("f", "1");
      }
    } else if (item.isDate()) {
      Calendar cal = item.getDateValue();
      String dateText = XmlWriter.formatDateTimeIso(cal);
      writer.writeStringAttribute("v", RichTextWriter.escapeXml(dateText));
    } else if (item.isBoolean()) {
      boolean b = item.getBooleanValue();
      writer.writeStringAttribute("v", b ? "1" : "0");
    } else if (item.isMissingItem()) {
      // do nothing
    } else if (item.isError()) {
      String error = item.getErrorValue();
      writer.writeStringAttribute("v", RichTextWriter.escapeXml(error));
    }
    // Any item kind, including a missing item, can carry an escaped comment in the c attribute.
    if (item.comment != null) {
      writer.writeStringAttribute("c", RichTextWriter.escapeXml(item.comment));
    }

    writer.closeElement();
  }

  /**
   * Uses the count stored by writeDefinition. Nothing is written when it is zero or negative, and
   * each index from 0 upward gets one calculatedItem.
   */
  private void writeCalculatedItems(WorkbookSheet cache, XmlWriter writer)
      throws IOException {
    if (this.calculatedItemCount <= 0)
      return;

    writer.openElement("calculatedItems");
    writer.writeIntAttribute("count", this.calculatedItemCount);
    for (int i = 0; i < this.calculatedItemCount; i++) {
      this.writeCalculatedItem(cache, writer, i);
    }
    writer.closeElement();
  }

  /**
   * Writes one calculatedItem element: the rendered formula, then a pivotArea child written by
   * PivotAreaWriter from the state of the range view at the same index.
   */
  private void writeCalculatedItem(WorkbookSheet cache, XmlWriter writer, int index)
      throws IOException {
    writer.startElement("calculatedItem");

    String formula = this.getCalcFormula(cache, index);
    // A null formula from getCalcFormula matches the default null, so the attribute is left out.
    writer.writeStringAttributeIfChanged("formula", formula, null);
    WorkbookSheet.RangeView pi = cache.newRangeView(index);
    PivotAreaWriter awriter = new PivotAreaWriter();
    awriter.writePivotArea(pi.getState(), writer);
    writer.endElement(); // calculatedItem
  }

  /**
   * These helpers cast the information of the cache's selection to a PivotItemCollection. Any
   * other kind throws ClassCastException.
   */
  private SeriesRef.SeriesRefList getFormulaItems(WorkbookSheet cache, int index) {
    PivotItemCollection token = (PivotItemCollection) cache.getChain(index).getInfo();
    return token.getSeriesRefs();
  }

  /**
   * Returns the formula object of the selection at index. writeBinaryCalculatedItems encodes this
   * object, while the XML path renders it to text through getCalcFormula.
   */
  private DrawObject getCalcDimension(WorkbookSheet cache, int index) {
    PivotItemCollection token = (PivotItemCollection) cache.getChain(index).getInfo();
    return token.getFormula();
  }

  /**
   * Renders the calculated item formula to text through the workbook's calc engine, using the
   * cache's number format configuration. A null result from evalRecord gives a null formula, which
   * the caller then leaves out.
   */
  private String getCalcFormula(WorkbookSheet cache, int index) {
    PivotItemCollection token = (PivotItemCollection) cache.getChain(index).getInfo();
    // The formula text is rendered with the invariant symbols the files keep formulas in.
    ChartFormulaParser settings = new ChartFormulaParser(cache, false);
    settings.copyPointsFrom(token);
    // ChartFormulaParser supplies the points copied from the token, and FormatOptions is built
    // from the cache's number format configuration with a fixed option value.
    TextBuffer formulaText = cache.getWorkbook().calcEngine().evalRecord(token.getFormula(), cache.getWorkbook(),
        settings, com.selnotia.util.FormatOptions.create(cache.getNumberFormat().getConfig(), 0x40000001));
    String formula = null;
    if (formulaText != null) {
      formula = formulaText.toString();
    }

    return formula;
  }

  /**
   * Writes the cache as binary records. Each record is built in the same way: setRecordType, then
   * its payload, then flushBuffer. The record typed 179 carries the header, and the sections
   * follow, each wrapped in its own begin and end records. The record typed 180 with an empty
   * payload ends the whole cache.
   */
  public void writeBinary(WorkbookSheet cache, RecordWriter writer,
      String sourceId) throws IOException {
    

    this.calculatedItemCount = cache.getCalculatedItemCount();

    int flags = -1;
    double dateML = cache.getRefreshedDate();
    byte flags2 = 0;
    int records = cache.getRecordCount();

    String name = cache.getRecordName();
    int refreshV = cache.getRefreshedVersion();
    int refreshBy = cache.getMinRefreshableVersion();
    int created = cache.getCreatedVersion();
    // The three versions are packed as bytes: refreshed version in bits 0 to 7, min refreshable in
    // 8 to 15 and created in 16 to 23. For example 6, 3 and 6 give 0x00060306. Each value is cast
    // to byte and then sign-extended, so any version above 127 would fill the higher bits.
    flags = (byte) refreshV | (byte) refreshBy << 8 | (byte) created << 16;

    // The cache flags take the high byte: 0x01 save data, 0x04 refresh required, 0x10 hidden
    // columns, 0x20 background query and 0x40 upgrade on refresh, each shifted left by 24.
    if (cache.isSaveData())
      flags |= 0x01000000;
    boolean refreshOnLoad = (flags & 0x02000000) != 0;
    boolean refreshRequired = cache.isRefreshRequired();
    boolean invalidateData = (flags & 0x08000000) != 0;

    if (cache.isHiddenCols())
      flags |= 0x10000000;
    if (refreshRequired)
      flags |= 0x04000000;
    if (cache.isBackgroundQuery())
      flags |= 0x20000000;
    if (cache.isUpgradeOnRefresh())
      flags |= 0x40000000;

    boolean useSubquery = (flags & 0x80000000) != 0;

    // An empty record name is treated like null, so neither the 0x01 bit nor the string is
    // written.
    boolean hasName = name != null && name.length() > 0;
    if (hasName)
      flags2 |= 0x01;
    boolean hasSourceId = sourceId != null;
    if (hasSourceId)
      flags2 |= 0x02;

    // flags2 uses 0x04 for subquery support and 0x08 for advanced drill, next to the name bit 0x01
    // and the source id bit 0x02.
    if (cache.supportSubquery) {
      flags2 |= 0x04;
    }
    if (cache.supportAdvancedDrill) {
      flags2 |= 0x08;
    }

    // Header payload: packed flags, the int -1, the refreshed date as a double, flags2, the record
    // count, then the name and source id strings, each only when its bit is set.
    writer.setRecordType(179);
    writer.writeInt(flags);
    writer.writeInt(-1);
    writer.writeDouble(dateML);
    writer.writeFlag(flags2);
    writer.writeInt(records);
    if (hasName)
      writer.writeUnicodeString(name);
    if (sourceId != null)
      writer.writeUnicodeString(sourceId);
    writer.flushBuffer();

    // Source comes first because it sets hasConnection for the shared items. Calculated items
    // follow the fields directly here, unlike the XML order.
    this.writeBinaryCacheSource(cache, writer);
    this.writeBinaryCacheFields(cache, writer);
    this.writeBinaryCalculatedItems(cache, writer);
    this.writeBinaryCacheHierarchies(cache, writer);
    this.writeBinaryKpis(cache, writer);
    this.writeBinaryDimensions(cache, writer);
    this.writeBinaryMeasureGroups(cache, writer);
    this.writeBinaryMaps(cache, writer);
    this.writeBinaryExtensions(cache, writer);
    writer.setRecordType(180);
    writer.flushBuffer();
  }

  /**
   * Writes the source records. The first record always carries a connection flag and a connection
   * id (both 0 without a connection). An optional connection name extension and an optional
   * worksheet source follow, and the record typed 186 closes the section.
   */
  private void writeBinaryCacheSource(WorkbookSheet cache, RecordWriter writer)
      throws IOException {

    int type = cache.getSourceType();
    int flags = 0;
    String connId = cache.connectionId;
    int id = 0;
    // hasConnection is reset here and becomes true only for a connection source whose cache
    // reports a connection. The XML path instead copies cache.hasConnection() whatever the
    // connection id is.
    hasConnection = false;
    if (connId != null) {
      hasConnection = cache.hasConnection();
      flags = 1;
      // The connection id must be decimal digits, as Integer.parseInt throws NumberFormatException
      // on other text.
      id = Integer.parseInt(connId);
    }
    writer.setRecordType(185);
    writer.writeInt(flags);
    writer.writeInt(id);
    writer.flushBuffer();

    // The connection name goes in a record typed 1182, holding 0 and the name, inside the same
    // 35/36 wrapper with 3586 that writeBinaryExtensions uses.
    String connName = cache.sourceConnectionName;
    if (connName != null) {
      writer.setRecordType(35);
      writer.writeInt(3586);
      writer.flushBuffer();
      writer.setRecordType(1182);
      writer.writeInt(0);
      writer.writeUnicodeString(connName);
      writer.flushBuffer();
      writer.setRecordType(36);
      writer.flushBuffer();
    }
    // Same condition as the XML path: a worksheet source exists only for type codes 0 and 3 with
    // no connection id.
    if ((type == 0 || type == 3)
        && connId == null) {
      DefinedName name = cache.getNamedRange();
      String name2 =  cache.getWorksheetSourceName();
      String sheetName = cache.getSheetName();
      com.selnotia.ss.CellRange range = cache.getSourceRange();
      byte nameFlags = 0;
      // Either a defined name or a worksheet source name counts as a name. A name source writes no
      // sheet name and no range.
      boolean isName = name != null || name2 != null;
      if (isName)
        nameFlags |= 0x01;

      boolean ownSource = false;
      byte sheetFlags = 0;
      boolean hasDocur = false;
      // The sheet flag 0x02 is the exact opposite of the name flag 0x01, so exactly one of the two
      // is set.
      boolean hasSheet = !isName;
      if (hasSheet)
        sheetFlags |= 0x02;
      // flagValue is a nullable Boolean, and null counts as false.
      if (cache.flagValue != null && cache.flagValue)
        ownSource = true;

      writer.setRecordType(187);
      writer.writeFlag(nameFlags);
      writer.writeFlag((byte) (ownSource ? 1 : 0));
      writer.writeFlag(sheetFlags);
      if (hasSheet) {
        writer.writeUnicodeString(sheetName);
      }

      // hasDocur is never set in this method, so the empty string is not written.
      if (hasDocur) {
        writer.writeUnicodeString("");
      }
      if (isName) {
        // The worksheet source name overrides the defined name when both exist. For example, a
        // defined name plus a worksheet source name writes the worksheet source name, while the
        // XML path writes the defined name.
        String defName = name != null ? name.getName() : null;
        if (name2 != null)
          defName = name2;
        writer.writeUnicodeString(defName);
      } else {
        // The range is written as first row, last row, first column, last column.
        writer.writeInt(range.getFirstRow());
        writer.writeInt(range.getLastRow());
        writer.writeInt(range.getFirstCol());
        writer.writeInt(range.getLastCol());
      }

      writer.flushBuffer();

      // The record typed 188 closes the worksheet source opened by the record typed 187.
      writer.setRecordType(188);
      writer.flushBuffer();
    }

    writer.setRecordType(186);
    writer.flushBuffer();
  }

  private void writeBinaryCacheFields(WorkbookSheet cache, RecordWriter writer)
      throws IOException {

    // The field count opens the section. Every field then writes its own begin and end records.
    int fCount = cache.getCellCount();
    writer.setRecordType(181);
    writer.writeInt(fCount);
    writer.flushBuffer();
    for (int i = 0; i < fCount; i++) {
      FieldValue field = cache.cellAt(i);
      this.writeBinaryCacheField(field, writer);
    }
    writer.setRecordType(182);
    writer.flushBuffer();
  }

  /**
   * Writes one cache field record, then its formula refs, shared items and group, and ends with
   * the record typed 184. It is also called for the child fields of a text group, through
   * writeBinaryGroupItems.
   */
  private void writeBinaryCacheField(FieldValue field, RecordWriter writer)
      throws IOException {

    field.recalculate();

    byte flags = 0;
    boolean hasParent = (flags & 1) != 0;
    boolean hasBase = (flags & 2) != 0;
    // Bit 0x04 marks a field with items: not a formula field, and not a non-text range group.
    // Formula fields have no items here even though the XML path can still write their
    // sharedItems.
    boolean hasItems = !field.getFixed() && (!field.isRangeGroup() || field.isTextGroup());
    if (hasItems)
      flags |= 0x04;
    
    // Bit 0x08 marks a caption and 0x10 a member property field. Bits 0x01 and 0x02 stay clear in
    // this method.
    boolean hasCaption = field.caption != null;
    if (hasCaption) 
      flags |= 0x08;

    if (field.memberPropertyField) {
      flags |= 0x10;
    }

    byte flags2 = 0;
    // flags2 holds 0x01 for a formula field and 0x02 for a property name. Each string or formula
    // follows in the payload only when its bit is set.
    boolean hasFormula = field.getFixed();
    if (hasFormula)
      flags2 |= 0x01;
    boolean hasProperty = field.propertyName!=null;
    if (hasProperty)
      flags2 |= 0x02;

    // A field with no number format writes format index 0.
    NumberFormatCode numberFormat = field.getStyleRef();
    int numFmt = 0;
    if (numberFormat != null)
      numFmt = numberFormat.getLegacyNewIndex();
    // The unsigned short after the format index is always written as 0.
    int nSredItems = 0;
    int hierarchy = field.hierarchy;
    int level = field.level;
    int mappingCount = field.mappingIndexes != null ? field.mappingIndexes.size() : 0;
    String name2 = field.getName().toString();

    // Payload order: flags, flags2, format index, the zero short, hierarchy, level, mapping count,
    // name, then caption, formula, mapping indexes and property name, each only when present.
    writer.setRecordType(183);
    writer.writeFlag(flags);
    writer.writeFlag(flags2);
    writer.writeInt(numFmt);
    writer.writeUnsignedShort(nSredItems);
    writer.writeInt(hierarchy);
    writer.writeInt(level);
    writer.writeInt(mappingCount);
    writer.writeUnicodeString(name2);
    if (hasCaption) 
      writer.writeUnicodeString(field.caption);

    if (hasFormula) {
      // The value encodeFormula returns is written right after the encoded formula, and then
      // finishPending is called. Calculated items use the same sequence.
      int itemCount = writer.encodeFormula(field.getReference(), 0, 0, 0);
      writer.writeInt(itemCount);
      writer.finishPending();
    }

    // Mapping indexes go inline in the field record, whereas XML writes them as separate mpMap
    // elements after the group.
    if (mappingCount > 0) {
      for (int i = 0; i < mappingCount; i++) {
        writer.writeInt(field.mappingIndexes.get(i));
      }
    }
    if (hasProperty)
      writer.writeUnicodeString(field.propertyName);

    writer.flushBuffer();

    // Formula refs follow the field record and come before its shared items.
    if (hasFormula) {
      SeriesRef.SeriesRefList refs = field.getSpec();
      this.writeBinaryFormulas(refs, writer);
    }
    // Shared items and the group use the same conditions as writeCacheField.
    if (!field.isRangeGroup() || field.isTextGroup()) {
      this.writeBinarySharedItems(field, writer);
    }
    if (field.hasGroup()) {
      this.writeBinaryFieldGroup(field, writer);
    }

    writer.setRecordType(184);
    writer.flushBuffer();
  }

  /**
   * Writes nothing for an empty list. Otherwise a record typed 253 carries the count, and each ref
   * gets a record typed 255 holding a field index and two flag bytes. A ref with a category part
   * adds a nested block typed 257, 259, 260 and 258. The record typed 256 ends each ref and 254
   * ends the list.
   */
  private void writeBinaryFormulas(SeriesRef.SeriesRefList refs, RecordWriter writer)
      throws IOException {
    boolean hasCond;
    int tickFlags, flags1;
    int sfIndex;
    // The list must not be null, since size() is called on it before anything else.
    int refCount = refs.size();
    if (refCount > 0) {
      writer.setRecordType(253);
      writer.writeInt(refCount);
      writer.flushBuffer();
      for (int formIndex = 0; formIndex < refCount; formIndex++) {
        SeriesRef token = refs.getPoint(formIndex);
        FieldValue ref = token.getSeriesRef();
        com.selnotia.ss.pivot.CellValue tick = token.getCategoryRef();
        // plain field references carry the field index, calculated members none
        if (ref != null && tick == null)
          sfIndex = ref.getLegacyNewIndex();
        else
          sfIndex = -1;
        // A category part marks a calculated member. In that case sfIndex is -1 and both indexes
        // go into the record typed 259. For example, field index 2 without a category writes
        // sfIndex 2, while with a category it writes -1 and then 2.
        boolean isCalcMemField = tick != null;
        // The first flag byte is always 1 and the second always 0.
        flags1 = 1;
        int flags2 = 0;
        hasCond = (flags2 & 1) != 0;

        writer.setRecordType(255);
        writer.writeInt(sfIndex);
        writer.writeFlag((byte) flags1);
        writer.writeFlag((byte) flags2);
        writer.flushBuffer();

        // The nested block opens with the count 1, so each calculated-member ref writes exactly
        // one entry typed 259.
        if (isCalcMemField) {
          writer.setRecordType(257);
          writer.writeInt(1);
          writer.flushBuffer();

          tickFlags = 0;
          boolean unk1 = (tickFlags & 0x01) != 0;
          boolean dataField = (tickFlags & 0x02) != 0;
          // ref is dereferenced here without a null test, so a ref with a category must also have
          // a field.
          int index2 = ref.getLegacyNewIndex();
          int index3 = tick.getLegacyNewIndex();
          writer.setRecordType(259);
          writer.writeFlag((byte) tickFlags);
          writer.writeInt(index2);
          writer.writeInt(index3);
          writer.flushBuffer();

          // The record typed 260 ends the entry and 258 ends the nested block.
          writer.setRecordType(260);
          writer.flushBuffer();
          writer.setRecordType(258);
          writer.flushBuffer();
        }
        writer.setRecordType(256);
        writer.flushBuffer();
      }
      writer.setRecordType(254);
      writer.flushBuffer();
    }
    
  }

  private void writeBinarySharedItems(FieldValue field, RecordWriter writer)
      throws IOException {

    // As in XML, a field with no items writes nothing here, not even the begin and end records.
    int count = field.getSizeCount();
    if (count < 1)
      return;
    int flags = 0;
    int count2 = count;

    // Both the string and text flags come from isFormulaFlag(), and a blank also sets the text
    // bit. For example, isFormulaFlag false with isEmptyFlag true gives 0x01 | 0x10.
    boolean containsString = field.isFormulaFlag();
    boolean containsText = field.isFormulaFlag();
    boolean containsBlank = field.isEmptyFlag();
    if (containsString && !containsText)
      containsText = true;
    if (containsBlank && !containsText)
      containsText = true;

    if (containsText)
      flags |= 0x01;
    // The bits follow the XML flags: 0x02 when getEnabled() is false (non-date), 0x04 numeric
    // only, 0x08 string, 0x10 blank, 0x20 mixed (isNotedFlag), 0x40 number and 0x80 integer
    // (getRotated).
    if (!field.getEnabled())
      flags |= 0x02;
    boolean numericOnly = field.isNumeric();
    if (numericOnly)
      flags |= 0x04;
    if (containsString)
      flags |= 0x08;
    if (containsBlank)
      flags |= 0x10;
    if (field.isNotedFlag())
      flags |= 0x20;
    boolean containsNum = field.getShrink();
    if (containsNum)
      flags |= 0x40;
    if (field.getRotated())
      flags |= 0x80;
    // Bit 0x100 and the min and max doubles depend on getShrink() alone. So date bounds are
    // written only when getShrink() is also true, unlike XML, which writes them for any grouped
    // date field.
    boolean writeMaxMin = field.getShrink();
    if (writeMaxMin)
      flags |= 0x100;
    boolean newJustItems = (flags & 0x200) != 0;

    if (!numericOnly && !containsNum && writeMaxMin)
      writeMaxMin = false;

    // When item values are not listed, the written count is 0 and no item records follow, but
    // count2 keeps the real total.
    boolean writeItems = hasConnection || field.getWrapText();
    if (!writeItems)
      count = 0;

    // Payload: the flags as an unsigned short, the item count, and two doubles for min and max
    // when bit 0x100 is set.
    writer.setRecordType(189);

    writer.writeUnsignedShort(flags);
    writer.writeInt(count);
    if (writeMaxMin) {
      double min = 0, max = 0;
      // Date fields write their min and max date serials and numeric fields their min and max
      // values. The doubles default to 0 and 0 if neither applies.
      if (field.getGrouped()) {
        min = field.getMinDateSerial();
        max = field.getMaxDateSerial();
      } else if (field.getShrink()) {
        min = field.getMinValue();
        max = field.getMaxValue();
      }
      writer.writeDouble(min);
      writer.writeDouble(max);
    }
    writer.flushBuffer();

    if (hasConnection || field.getWrapText()) {

      int writes = 0;
      int possibleWrites = count2;
      // Reading item 0 is valid because the early return above guarantees at least one item.
      com.selnotia.ss.pivot.CellValue item = field.peekItem(0);
      int pgTypeFlags;

      if (item.isNumber())
        pgTypeFlags = 1;
      else if (item.isString())
        pgTypeFlags = 2;
      else if (item.isBoolean())
        pgTypeFlags = 4;
      else if (item.isError())
        pgTypeFlags = 0x10;
      else if (item.isDate())
        pgTypeFlags = 0x20;
      else
        pgTypeFlags = 0x100;

      // Uses the same base-date step as the XML path, so both write dates the same way.
      for (int i = 0; i < count; i++) {
        item = field.peekItem(i);
        item.setBaseDate(PivotDefaults.getBaseDate());
        this.writeBinarySharedItem(item, writer);
      }
    }
    // The record typed 190 ends the shared items, with or without item records.
    writer.setRecordType(190);
    writer.flushBuffer();
  }

  /**
   * Writes one item as a single record whose type marks the kind. The tests run in this order:
   * blank, number that is not a date, string, date, boolean, missing, error. Blank, missing and
   * any unknown kind all give the same empty record typed 20.
   */
  private void writeBinarySharedItem(com.selnotia.ss.pivot.CellValue item, RecordWriter writer)
      throws IOException {
    byte code;
    
    // Blank is tested before number, a test XML does not make. A blank item falls through to the
    // fallback there, while here it gets code 20.
    if (item.isBlank()) {
      code = 20;
      writer.setRecordType(code);
      writer.flushBuffer();
    } else if (item.isNumber() && !item.isDate()) {
      code = 21;
      double dbl = item.getNumberValue();
      writer.setRecordType(code);
      writer.writeDouble(dbl);
      writer.flushBuffer();
    } else if (item.isString()) {
      // String items must be FormulaValue instances, or the cast throws ClassCastException.
      FormulaValue ssrTemp = (FormulaValue)item;
      String str = item.getStringValue();
      // A formula string gets code 31 with the string, flags 0x02 and a zero int. A plain string
      // gets code 24 with only the string.
      if (ssrTemp.isFormula()) {
        code = 31;
        int flags = 0x02;
        writer.setRecordType(code);
        writer.writeUnicodeString(str);
        writer.writeUnsignedShort(flags);
        writer.writeInt(0);
        writer.flushBuffer();
      } else {
        code = 24;
        writer.setRecordType(code);
        writer.writeUnicodeString(str);
        writer.flushBuffer();
      }
    } else if (item.isDate()) {
      // Code 25 stores the calendar fields instead of a serial: year and month as unsigned shorts,
      // then day, hour, minute and second as single bytes.
      code = 25;
      Calendar date = item.getDateValue();
      int year = date.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based and is written unchanged, so March is stored as 2.
      int month = date.get(Calendar.MONTH);
      byte day = (byte) date.get(Calendar.DATE);
      byte hr = (byte) date.get(Calendar.HOUR_OF_DAY);
      byte min = (byte) date.get(Calendar.MINUTE);
      byte sec = (byte) date.get(Calendar.SECOND);

      writer.setRecordType(code);
      writer.writeUnsignedShort(year);
      writer.writeUnsignedShort(month);// zero based
      writer.writeFlag(day);
      writer.writeFlag(hr);
      writer.writeFlag(min);
      writer.writeFlag(sec);
      writer.flushBuffer();
    } else if (item.isBoolean()) {
      // A boolean writes code 22 with one byte, 1 or 0.
      code = 22;
      boolean b1 = item.getBooleanValue();
      writer.setRecordType(code);
      writer.writeFlag((byte) (b1 ? 1 : 0));
      writer.flushBuffer();
    } else if (item.isMissingItem()) {
      code = 20;
      writer.setRecordType(code);
      writer.flushBuffer();
    } else if (item.isError()) {
      code = 23;
      // Error items must be IntValue instances. The stored code is converted with
      // CellValue.typeToFormat and written as one byte.
      IntValue savedItem = (IntValue)item;
      int errorCode = savedItem.getErrorCode();
      writer.setRecordType(code);
      writer.writeFlag((byte) CellValue.typeToFormat((short)errorCode));
      writer.flushBuffer();
    } else {
    	// Any item that matches no kind gets the same empty record as blank and missing items.
    	code = 20;
        writer.setRecordType(code);
        writer.flushBuffer();
    }

  }

  private void writeBinaryFieldGroup(FieldValue field, RecordWriter writer)
      throws IOException {

    // A missing parent or base is written as -1. The tests for writing them match writeFieldGroup.
    int par = -1;
    if (field.hasParent())
      par = field.getParentIndex();

    int base = -1;
    if (field.getGrouped() || field.getShrink())
      base = field.getBaseIndex();
    else if (!field.isRangeGroup() || !field.isTextGroup())
      base = field.getBaseIndex();

    // The record typed 219 holds parent and base. The properties and items follow, and the record
    // typed 220 closes the group.
    writer.setRecordType(219);
    writer.writeInt(par);
    writer.writeInt(base);
    writer.flushBuffer();

    // Same three-way dispatch and item condition as the XML group writer.
    if (field.isRangeGroup() && !field.isTextGroup()) {
      this.writeBinaryDiscretePr(field, writer);
    } else if (!field.isRangeGroup()) {
      this.writeBinaryRangePr(field, writer);
    }
    if (!field.isRangeGroup() || !field.isTextGroup()) {
      this.writeBinaryGroupItems(field, writer);
    }

    writer.setRecordType(220);
    writer.flushBuffer();
  }

  private void writeBinaryDiscretePr(FieldValue field, RecordWriter writer)
      throws IOException {
    // The count record typed 225 is followed by one record typed 26 per discrete index, and the
    // record typed 226 ends the list.
    int count = field.getDiscreteCount();
    writer.setRecordType(225);
    writer.writeInt(count);
    writer.flushBuffer();
    for (int i = 0; i < count; i++) {
      int n = field.getDiscreteValue(i);
      writer.setRecordType(26);
      writer.writeInt(n);
      writer.flushBuffer();
    }
    writer.setRecordType(226);
    writer.flushBuffer();
  }

  private void writeBinaryRangePr(FieldValue field, RecordWriter writer)
      throws IOException {

    // The low byte holds the date groupBy code, or 0 in number mode. 0x100 marks auto start, 0x200
    // auto end and 0x400 date mode. For example, date mode by months (5) with auto start only
    // gives 0x505.
    int flags = 0;
    double start = 0, end = 0;
    double interval = field.getGroupInterval();
    int groupBy = field.isDateMode() ? field.getGroupBy() : 0;
    flags |= (byte) groupBy;

    if (field.isAutoStart())
      flags |= 0x100;
    if (field.isAutoEnd())
      flags |= 0x200;
    if (field.isDateMode())
      flags |= 0x400;

    // Date bounds are converted to serial numbers, so both modes write plain doubles.
    if (field.isDateMode()) {
      start = PivotDates.toSerial(PivotDates.toDate(field.getStartDate()));
      end = PivotDates.toSerial(PivotDates.toDate(field.getEndDate()));
    } else {
      start = field.getStartValue();
      end = field.getEndValue();
    }

    writer.setRecordType(223);
    writer.writeUnsignedShort(flags);
    writer.writeDouble(start);
    writer.writeDouble(end);
    // The interval is always written here, even when it is 1. The XML path leaves it out in that
    // case.
    writer.writeDouble(interval);
    writer.flushBuffer();

    writer.setRecordType(224);
    writer.flushBuffer();
  }

  private void writeBinaryGroupItems(FieldValue field, RecordWriter writer)
      throws IOException {
    int count;
    com.selnotia.ss.pivot.CellValue item;
    int i;

    // Same branch logic as writeGroupItems. The AssertionError below can only be reached for a
    // field that is both a range group and a text group.
    if (field.isRangeGroup() || !field.isTextGroup()) {
      if (field.isTextGroup()) {
        throw new AssertionError();

      } else {
        count = field.getItemCount();
        writer.setRecordType(221);
        writer.writeInt(count);
        writer.flushBuffer();
        for (i = 0; i < count; i++) {
          item = field.getIndexedItem(i);
          this.writeBinarySharedItem(item, writer);
        }
      }
    } else {
      // A text group writes its child fields as complete nested cache field records, recursing
      // through writeBinaryCacheField.
      count = field.getRangeCount();
      writer.setRecordType(221);
      writer.writeInt(count);
      writer.flushBuffer();
      for (i = 0; i < count; i++) {
        FieldValue rf = field.getRangeItem(i);
        this.writeBinaryCacheField(rf, writer);
      }
    }
    writer.setRecordType(222);
    writer.flushBuffer();
  }

  private void writeBinaryCalculatedItems(WorkbookSheet cache, RecordWriter writer)
      throws IOException {

    // Uses the count stored by writeBinary. Nothing is written when it is zero or negative.
    if (calculatedItemCount <= 0)
      return;

    writer.setRecordType(243);
    writer.writeInt(this.calculatedItemCount);
    writer.flushBuffer();

    for (int i = 0; i < this.calculatedItemCount; i++) {
      DrawObject drao = this.getCalcDimension(cache, i);
      // Each item record holds -1, the encoded formula and the value encodeFormula returns. The
      // pivot area records and the formula refs for the same index follow, and the record typed
      // 246 closes the item.
      writer.setRecordType(245);
      writer.writeInt(-1);
      int itemCount = writer.encodeFormula(drao, 0, 0, 0);
      writer.writeInt(itemCount);
      writer.finishPending();
      writer.flushBuffer();
      // The pivot area and formula refs come from the same index as the formula, so the cache's
      // range views and selections must line up by index.
      WorkbookSheet.RangeView pi = cache.newRangeView(i);
      PivotAreaWriter awriter = new PivotAreaWriter();
      awriter.writeBinaryPivotArea(pi.getState(), writer);
      SeriesRef.SeriesRefList refs = getFormulaItems(cache, i);
      this.writeBinaryFormulas(refs, writer);

      writer.setRecordType(246);
      writer.flushBuffer();
    }
    writer.setRecordType(244);
    writer.flushBuffer();
  }

  private void writeBinaryCacheHierarchies(WorkbookSheet cache, RecordWriter writer)
      throws IOException {

    int size = cache.getCacheHierarchies().size();
    if (size <= 0)
      return;
    // The count record typed 195 opens the list. Each hierarchy writes a record typed 197,
    // optional field usages, and the record typed 198; the record typed 196 ends the list.
    writer.setRecordType(195);
    writer.writeInt(size);
    writer.flushBuffer();
    for (CacheHierarchy item : cache.getCacheHierarchies()) {
      int flags = 0;
      int count = item.count;
      int flags3 = 0;
      int dataValueFlags = 0;
      int superFlags = 0;
      int nSredItems = 0;
      // Hierarchy bits: 0x01 measure, 0x04 attribute, 0x10 one field, 0x20 time, 0x40 key
      // attribute and 0x1000 hidden.
      if (item.measure)
        flags |= 0x01;
      if (item.attribute)
        flags |= 0x04;
      if (item.oneField)
        flags |= 0x10;
      if (item.time)
        flags |= 0x20;
      if (item.keyAttribute)
        flags |= 0x40;
      boolean unkAttribute = (flags & 0x80) != 0;
      if (unkAttribute)
        flags |= 0x80;
      // 0x100 records that unbalanced is set at all and 0x200 that it is true. For example,
      // Boolean.FALSE gives 0x100 only, and null gives neither.
      boolean hasUnbalanced = item.unbalanced != null;
      if (hasUnbalanced)
        flags |= 0x100;
      boolean unbalancedGroup = hasUnbalanced && Boolean.TRUE.equals(item.unbalanced);
      if (unbalancedGroup)
        flags |= 0x200;
      boolean hasParentSort = (flags & 0x400) != 0;
      boolean hasParentKey = (flags & 0x800) != 0;
      if (item.hidden)
        flags |= 0x1000;

      String uniqueName = item.uniqueName;
      String caption = item.caption;
      String dimension = item.dimensionUniqueName;
      String defaultMember = item.defaultMemberUniqueName;
      String allUnique = item.allUniqueName;
      String folder = item.displayFolder;
      String measureGroup = item.measureGroup;
      String mgUnique = null;

      // superFlags marks which optional strings follow. Empty strings count as absent here, while
      // XML writes an empty string that is not null. mgUnique is always null, so 0x08 stays clear.
      superFlags = 0;
      boolean hasDimension = dimension != null && dimension.length() > 0;
      if (hasDimension)
        superFlags |= 0x01;
      boolean hasDefaultMember = defaultMember != null
          && defaultMember.length() > 0;
      if (hasDefaultMember)
        superFlags |= 0x02;
      boolean hasAllUnique = allUnique != null && allUnique.length() > 0;
      if (hasAllUnique)
        superFlags |= 0x04;
      boolean unkStr = mgUnique != null && mgUnique.length() > 0;
      if (unkStr)
        superFlags |= 0x08;
      boolean hasFolder = folder != null && folder.length() > 0;
      if (hasFolder)
        superFlags |= 0x10;
      boolean hasMeasure = measureGroup != null && measureGroup.length() > 0;
      if (hasMeasure)
        superFlags |= 0x20;

      // The fixed part is written first: flags, count, two zero ints, superFlags and a zero short.
      // Then uniqueName and caption are always written, and the optional strings follow in bit
      // order.
      writer.setRecordType(197);
      writer.writeUnsignedShort(flags);
      writer.writeInt(count);
      writer.writeInt(flags3);
      writer.writeInt(dataValueFlags);
      writer.writeFlag((byte) superFlags);
      writer.writeUnsignedShort(nSredItems);

      writer.writeString(uniqueName);
      writer.writeString(caption);
      if (hasDimension)
        writer.writeString(dimension);
      if (hasDefaultMember)
        writer.writeString(defaultMember);
      if (hasAllUnique)
        writer.writeString(allUnique);
      if (unkStr)
        writer.writeString(mgUnique);
      if (hasFolder)
        writer.writeString(folder);
      if (hasMeasure)
        writer.writeString(measureGroup);
      writer.flushBuffer();
      // Field usages go in a record typed 199 holding the count and every index, then an empty
      // record typed 200. A null or empty list writes neither.
      if (item.fieldUsages != null && item.fieldUsages.size() > 0) {
        writer.setRecordType(199);
        writer.writeInt(item.fieldUsages.size());
        for (int x : item.fieldUsages) {
          writer.writeInt(x);
        }
        writer.flushBuffer();

        writer.setRecordType(200);
        writer.flushBuffer();
      }
      writer.setRecordType(198);
      writer.flushBuffer();
    }
    writer.setRecordType(196);
    writer.flushBuffer();
  }

  private void writeBinaryKpis(WorkbookSheet cache, RecordWriter writer)
      throws IOException {
    int size = cache.getKpis().size();
    if (size <= 0)
      return;
    // The count record typed 269 opens the list. Each KPI writes a record typed 271 followed by an
    // empty record typed 272, and the record typed 270 ends the list.
    writer.setRecordType(269);
    writer.writeInt(size);
    writer.flushBuffer();
    for (Kpi item : cache.getKpis()) {
      String uniqueName = item.uniqueName;
      String caption = item.caption;
      String row = null;
      String mgUnique = item.measureGroup;
      String column = null;
      String shortCaption = item.value;
      String longCaption = item.goal;
      String description = item.status;
      String unkStr = item.trend;
      String unkStr2 = null;
      String unkStr3 = null;

      // The bits mark which optional strings follow: 0x02 measure group, 0x08 goal, 0x10 status
      // and 0x20 trend. row, column, unkStr2 and unkStr3 are always null here, so their bits stay
      // clear and their strings are not written.
      byte flags = 0;

      boolean hasRow = row != null;
      if (hasRow)
        flags |= 0x01;
      boolean hasMGUnique = mgUnique != null;
      if (hasMGUnique)
        flags |= 0x02;
      boolean hasColumn = column != null;
      boolean hasLongCaption = longCaption != null;
      if (hasLongCaption)
        flags |= 0x08;
      boolean hasDescription = description != null;
      if (hasDescription)
        flags |= 0x10;
      boolean hasUnkProperty = unkStr != null;
      if (hasUnkProperty)
        flags |= 0x20;
      boolean hasUnkStr2 = unkStr2 != null;
      if (hasUnkStr2)
        flags |= 0x40;
      boolean hasUnkStr3 = unkStr3 != null;
      if (hasUnkStr3)
        flags |= 0x80;

      writer.setRecordType(271);
      writer.writeFlag(flags);
      writer.writeString(uniqueName);
      writer.writeString(caption);
      if (hasRow)
        writer.writeString(row);
      if (hasMGUnique)
        writer.writeString(mgUnique);
      if (hasColumn)
        writer.writeString(column);
      // The local shortCaption holds kpi.value and is always written, between the column slot and
      // the goal.
      writer.writeString(shortCaption);
      if (hasLongCaption)
        writer.writeString(longCaption);
      if (hasDescription)
        writer.writeString(description);
      if (hasUnkProperty)
        writer.writeString(unkStr);
      if (hasUnkStr2)
        writer.writeString(unkStr2);
      if (hasUnkStr3)
        writer.writeString(unkStr3);
      writer.flushBuffer();
      writer.setRecordType(272);
      writer.flushBuffer();
    }
    writer.setRecordType(270);
    writer.flushBuffer();
  }

  private void writeBinaryDimensions(WorkbookSheet cache, RecordWriter writer)
      throws IOException {
    int size = cache.getDimensions().size();
    if (size <= 0)
      return;
    // Each dimension writes a record typed 275 and a closing record typed 276 inside the records
    // typed 273 and 274.
    writer.setRecordType(273);
    writer.writeInt(size);
    writer.flushBuffer();
    for (PivotFieldInfo item : cache.getDimensions()) {
      // The only flag is 0x01 for hidden. The three strings follow in the same order the XML
      // attributes use.
      int flags = 0;
      if (item.hidden)
        flags |= 0x01;
      writer.setRecordType(275);
      writer.writeFlag((byte) flags);
      writer.writeString(item.name);
      writer.writeString(item.caption);
      writer.writeString(item.format);
      writer.flushBuffer();
      writer.setRecordType(276);
      writer.flushBuffer();
    }
    writer.setRecordType(274);
    writer.flushBuffer();
  }

  private void writeBinaryMeasureGroups(WorkbookSheet cache, RecordWriter writer)
      throws IOException {
    int size = cache.getMeasureGroups().size();
    if (size <= 0)
      return;
    // The flag byte of each measure group is always 0. Only name and caption are carried.
    writer.setRecordType(486);
    writer.writeInt(size);
    writer.flushBuffer();
    for (MeasureGroup group : cache.getMeasureGroups()) {
      byte flags = 0;
      writer.setRecordType(490);
      writer.writeFlag(flags);
      writer.writeString(group.name);
      writer.writeString(group.caption);
      writer.flushBuffer();
      writer.setRecordType(491);
      writer.flushBuffer();
    }
    writer.setRecordType(487);
    writer.flushBuffer();
  }

  private void writeBinaryMaps(WorkbookSheet cache, RecordWriter writer)
      throws IOException {
    int size = cache.getMaps().size();
    if (size <= 0)
      return;
    writer.setRecordType(488);
    writer.writeInt(size);
    writer.flushBuffer();
    for (MapEntry map : cache.getMaps()) {
      // The measure group index is written before the dimension index, the reverse of the XML
      // attribute order.
      writer.setRecordType(492);
      writer.writeInt(map.measureGroup);
      writer.writeInt(map.dimension);
      writer.flushBuffer();
      writer.setRecordType(493);
      writer.flushBuffer();
    }
    writer.setRecordType(489);
    writer.flushBuffer();
  }

  private void writeBinaryExtensions(WorkbookSheet cache, RecordWriter writer)
      throws IOException {
    // Writes nothing unless hasExtLst is set. It reuses the 35/36 wrapper with 3586 that the
    // source connection name uses.
    int pcId = 0;
    if (cache.hasExtLst) {
      writer.setRecordType(35);
      writer.writeInt(3586);
      writer.flushBuffer();
      // Bit order: 1 slicer data, 2 subquery calc members, 4 subquery non-visual and 8 add calc
      // members. This differs from the XML attribute order.
      byte flags = 0;
      if (cache.slicerData)
        flags |= 1;
      if (cache.subqueryCalcMem)
        flags |= 2;
      if (cache.subqueryNonVisual)
        flags |= 4;
      if (cache.addCalcMems)
        flags |= 8;
      pcId = cache.pivotCacheId;
      // The payload is a zero int, the flag byte and the pivot cache id, which is written even
      // when it is 0.
      writer.setRecordType(1066);
      writer.writeInt(0);
      writer.writeFlag(flags);
      writer.writeInt(pcId);
      writer.flushBuffer();
      writer.setRecordType(36);
      writer.flushBuffer();
    }
  }
}
