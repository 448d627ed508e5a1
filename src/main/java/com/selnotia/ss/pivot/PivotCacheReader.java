/*
 * Turns a pivot cache definition part into settings and field data on a WorkbookSheet, then reads
 * the records part it points to. load reads the root attributes through a NamedValueCursor,
 * requires recordCount, copies the attributes onto the sheet and hands each child element to a
 * parse method. Cache fields, shared items and group items pass through parseCacheFields,
 * parseSharedItems, parseFieldGroup and parseItems, which fill FieldValue objects. A failed
 * definition or an unusable cacheSource makes load return null before any record is read;
 * otherwise PivotCacheXmlReader reads the records part when the root names one, and complete()
 * finishes the sheet. A separate map registers caches by their numeric cache id.
 */
package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageStore;
import com.selnotia.opc.Relationships;
import com.selnotia.rules.NamedValueCursor;
import com.selnotia.ss.CellRange;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.util.FormatOptions;
import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.ss.Workbook;
import com.selnotia.util.ReferenceParser;
import com.selnotia.util.XlsException;
import com.selnotia.util.XmlEscaper;
import com.selnotia.xmlio.NamespaceContext;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;
import com.selnotia.xmlio.XmlReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads a pivot cache definition into a WorkbookSheet and then reads the records part it references.
 * It also keeps caches registered by numeric cache id.
 */
public class PivotCacheReader {

  private final OoxmlPartBase fileContext;
  private final Workbook workbook;
  /**
   * Keyed by String.valueOf of the cache id; register, unregister and getCache all convert the
   * same way, so id 7 is stored and looked up under "7".
   */
  private final HashMap<String, WorkbookSheet> pivotCaches = new HashMap<String, WorkbookSheet>();

  public PivotCacheReader(OoxmlPartBase fileContext, Workbook workbook) {
    this.fileContext = fileContext;
    this.workbook = workbook;
  }
  
  /**
   * Each id may be registered once: a second register for the same id throws AssertionError and
   * keeps the first sheet, so unregister must run before an entry is replaced.
   */
  public void register(int cacheId, WorkbookSheet pivotCache) {
    if (pivotCaches.containsKey(String.valueOf(cacheId))) {
      throw new AssertionError();
    }
    pivotCaches.put(String.valueOf(cacheId), pivotCache);
  }
  
  /**
   * The id must already be registered; removing an unknown id throws AssertionError instead of
   * doing nothing.
   */
  public void unregister(int cacheId) {
    if (!(pivotCaches.containsKey(String.valueOf(cacheId)))) {
      throw new AssertionError();
    }
    pivotCaches.remove(String.valueOf(cacheId));
  }
  
  /**
   * Returns null for an id that was never registered or has since been unregistered.
   */
  public WorkbookSheet getCache(int cacheId) {
    return pivotCaches.get(String.valueOf(cacheId));
  }
  
  /**
   * Matches case-insensitively, so "#div/0!" gives 2 just as "#DIV/0!" does. Null and any text
   * outside the list fall through to 7, the same code as #N/A, so a caller cannot tell an unknown
   * code from #N/A. parseItems uses this for every e item that has a v attribute.
   */
  public short errorCodeOf(String errorCode) {
    if (errorCode != null) {
      if (errorCode.equalsIgnoreCase("#NULL!")) {
        return 1;
      }
      else if(errorCode.equalsIgnoreCase("#DIV/0!")) {
        return 2;
      }
      else if(errorCode.equalsIgnoreCase("#VALUE!")) {
        return 3;
      }
      else if(errorCode.equalsIgnoreCase("#REF!")) {
        return 4;
      }
      else if(errorCode.equalsIgnoreCase("#NAME?")) {
        return 5;
      }
      else if(errorCode.equalsIgnoreCase("#NUM!")) {
        return 6;
      }
      else if(errorCode.equalsIgnoreCase("#N/A")) {
        return 7;
      }
    }
    
    // Unknown codes are read as #N/A
    return 7;
  }
  
  /**
   * Case-insensitive map from a groupBy value to a code, so "Quarters" gives 6; null and unknown
   * text give 0, the same code as "range".
   */
  private short timeUnitCodeOf(String timeUnit) {
    if (timeUnit != null) {
      if (timeUnit.equalsIgnoreCase("range")) {
        return 0;
      }
      else if(timeUnit.equalsIgnoreCase("seconds")) {
        return 1;
      }
      else if(timeUnit.equalsIgnoreCase("minutes")) {
        return 2;
      }
      else if(timeUnit.equalsIgnoreCase("hours")) {
        return 3;
      }
      else if(timeUnit.equalsIgnoreCase("days")) {
        return 4;
      }
      else if(timeUnit.equalsIgnoreCase("months")) {
        return 5;
      }
      else if(timeUnit.equalsIgnoreCase("quarters")) {
        return 6;
      }
      else if(timeUnit.equalsIgnoreCase("years")) {
        return 7;
      }
    }

    return 0;
  }

  /**
   * Fills pivotCache from the definition stream and returns it. It returns null when input is
   * null, when any Exception is thrown while the definition is read, or when cacheSource reports
   * itself unusable. The root attributes are set on pivotCache before the children are read, so a
   * null result can leave pivotCache partly filled. Exceptions from reading the records part come
   * after the try and reach the caller through the declared throws.
   */
  public WorkbookSheet load(final WorkbookSheet pivotCache, InputStream input, Relationships relationships,
                  PackageStore pkg, String relType
                  ) throws XlsException, IOException {
    // Stays null when the root has no id attribute; then no records part is read, but the cache is
    // still completed and returned.
    String partPath = null;
    // Inside the try only parseCacheSource writes this flag, so a definition without any
    // cacheSource element stays valid.
    boolean validity = true;
    
    try {
      if(input == null)
        return null;
      
      XmlReaderFactory f = new XmlReaderFactory();
      NamespaceContext ctx = new NamespaceContext(NS_SPREADSHEETML);
      ctx.add("r", NS_RELATIONSHIPS);
      ctx.add("xr", NS_OFFICE2014_REVISION);
      // The reader is built from the tag and attribute enum classes of PivotCacheXmlReader and the
      // workbook settings; r then serves both the root attributes and the child walk below.
      XmlReader r = f.createReader(PivotCacheXmlReader.RecordTag.class, PivotCacheXmlReader.ElementAttribute.class,
          input, workbook.getSettings());
      
      // Defaults for attributes the root omits: enableRefresh and saveData start true, the other
      // flags false, the versions 0 and refreshedDate NaN.
      boolean enableRefresh = true;
      boolean refreshOnLoad = false;
      boolean upgradeOnRefresh = false;
      boolean saveData = true;
      boolean invalid = false;
      boolean backgroundQuery = false;
      String refreshedBy = null;
      double refreshedDate = Double.NaN;
      int createdVersion = 0;
      int refreshedVersion = 0;
      int minRefreshableVersion = 0;
      // recordCount -1 marks an absent attribute for the required-attribute check below.
      int recordCount = -1;
      boolean supportSubquery = false;
      boolean supportAdvancedDrill = false;
      
      NamedValueCursor cur = new NamedValueCursor(workbook.getSettings());
      // The cursor now holds the root element's attributes; each selectByKey below picks one and
      // returns false when it is absent, which leaves the default in place.
      cur.load(r);
      if(cur.selectByKey(ATTR_REF_ID)) {
        String relId = cur.getCurrentValue();
        // The relationship id is looked up through relationships.getIdOf and resolved against the
        // xl/pivotCache/ folder; load later prefixes "/" to fetch the part from the package.
        partPath = OoxmlPartBase.resolvePartPath("xl/pivotCache/", relationships.getIdOf(relId));
      }
      if(cur.selectByKey(ATTR_SAVE_DATA)) {
        saveData = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_ENABLE_REFRESH)) {
        enableRefresh = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_REFRESH_ON_LOAD)) {
        refreshOnLoad = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_UPGRADE_ON_REFRESH)) {
        upgradeOnRefresh = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_INVALID)) {
        invalid = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_REFRESHED_BY)) {
        refreshedBy = cur.getCurrentValue();
      }
      if(cur.selectByKey(ATTR_REFRESHED_DATE)) {
        refreshedDate = cur.asDouble();
      }
      if(cur.selectByKey(ATTR_BACKGROUND_QUERY)) {
        backgroundQuery = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_CREATED_VERSION)) {
        createdVersion = cur.asInt();
      }
      if(cur.selectByKey(ATTR_REFRESHED_VERSION)) {
        refreshedVersion = cur.asInt();
      }
      if(cur.selectByKey(ATTR_MIN_REFRESHABLE_VERSION)) {
        minRefreshableVersion = cur.asInt();
      }
      if(cur.selectByKey(ATTR_RECORD_COUNT)) {
        recordCount = cur.asInt();
      }
      if(cur.selectByKey(ATTR_SUPPORT_SUBQUERY)) {
        supportSubquery = cur.asBoolean();
      }
      if(cur.selectByKey(ATTR_SUPPORT_ADVANCED_DRILL)) {
        supportAdvancedDrill = cur.asBoolean();
      }
 
      // Required attributes
      if (recordCount < 0) {
        // This throw lands in the catch below, which marks the definition invalid, so no records
        // are read and the caller gets null.
        throw new Exception();
      }

      // Nothing is written to pivotCache until recordCount has passed the required check, so a
      // definition without recordCount leaves the sheet untouched.
      pivotCache.setSaveData(saveData);
      pivotCache.setEnableRefresh(enableRefresh);
      pivotCache.setRefreshOnLoad(refreshOnLoad);
      pivotCache.setUpgradeOnRefresh(upgradeOnRefresh);
      pivotCache.setRefreshedBy(refreshedBy);
      pivotCache.setRefreshedDate(refreshedDate);
      pivotCache.setBackgroundQuery(backgroundQuery);
      pivotCache.setCreatedVersion(createdVersion);
      pivotCache.setRefreshedVersion(refreshedVersion);
      pivotCache.setMinRefreshableVersion(minRefreshableVersion);
      pivotCache.setRecordCount(recordCount);
      // The invalid attribute is stored through setLocked.
      pivotCache.setLocked(invalid);
      pivotCache.supportSubquery = supportSubquery;
      pivotCache.supportAdvancedDrill = supportAdvancedDrill;
  
      // Children are dispatched by local name, and names without a case are skipped.
      for(String t: r.elements()) {
        switch(t) {
          case E_CACHE_SOURCE:
            // Only this case can turn validity false without throwing; when several cacheSource
            // elements appear, the last one decides.
            validity = parseCacheSource(pivotCache, r, relationships);
            break;
          case E_CACHE_FIELDS:
            // parseCacheFields throws XlsException for a missing count, name or numFmtId, and the
            // catch below turns that into a null result.
            parseCacheFields(pivotCache, r);
            break;
          case E_CACHE_HIERARCHIES:
            parseCacheHierarchies(pivotCache, r);
            break;
          case E_KPIS:
            parseKpis(pivotCache, r);
            break;
          case E_DIMENSIONS:
            parseDimensions(pivotCache, r);
            break;
          case E_MEASURE_GROUPS:
            parseMeasureGroups(pivotCache, r);
            break;
          case E_MAPS:
            parseMaps(pivotCache, r);
            break;
          case E_CALCULATED_ITEMS:
            parseCalculatedItems(pivotCache, r);
            break;
          case E_EXT_LST:
            parseExtLst(pivotCache, r);
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      // Failures in the definition are printed and mark the definition invalid.
      e.printStackTrace();
      // The catch covers Exception only. AssertionError is an Error, so the AssertionError checks
      // in the parse methods, such as those in parseSharedItems, parseFieldGroup and
      // parseGroupItems, are not caught here and leave load directly.
      validity = false;
    }
    // validity turns false when the definition fails, or when cacheSource has an unsupported type
    // or yields no usable sheet and range. In that case no records are read and the caller gets null.
    if(!validity) {
      return null;
    }
    
    if(partPath != null) {
      // Read cache records
      PivotCacheXmlReader reader = new PivotCacheXmlReader(this);
      reader.readPivotCache(pivotCache, pkg.getPart("/" + partPath), workbook);
    }
    
    // complete runs on every cache that load returns, whether or not a records part was read.
    pivotCache.complete();
    return pivotCache;
  }
  
  /**
   * Reads cacheSource and reports whether the source is usable. It returns true when a defined
   * name rendered to formula text, when an external source has a connectionId, or when a sheet
   * name and a range were both found and setSourceRange accepts them. It returns false for a type
   * other than worksheet or external and when the sheet or range is missing.
   */
  private boolean parseCacheSource(final WorkbookSheet pivotCache, XmlReader r, Relationships rels
      ) throws XlsException, IOException, XmlException {
    CellRange range = null;
    String sheetName = null;
    String relId = null;
    boolean loadOk = false;
    // Cleared first so that only a connectionId read here can satisfy the success check at the
    // end.
    pivotCache.connectionId = null;
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);
    // Without a type attribute the element is treated like a worksheet source: nothing is rejected
    // here and the children decide.
    if(cur.selectByKey(ATTR_TYPE)) {
      final String type = cur.getCurrentValue();
      // A worksheet source takes its sheet and range from the worksheetSource child, so nothing is
      // done at this point.
      if(type.equals(VALUE_WORKSHEET)) {
      } else if(type.equals(VALUE_EXTERNAL)) {
        // An external source counts only with a connectionId. Its source range is set at once to
        // CellRange(0, 1, 0, 1) on the first sheet of the cache's own workbook, and the final
        // check then returns true for it.
        if(cur.selectByKey(ATTR_CONNECTION_ID)) {
          pivotCache.connectionId = cur.getCurrentValue();
          pivotCache.setSourceRange(pivotCache.getWorkbook().getSheet(0).getName(), new CellRange(0, 1, 0, 1));
        }
      } else {
        // Only worksheet and external sources are supported
        return false;
      }
    }
    // One cursor serves the whole method; it is reloaded for worksheetSource, so the cacheSource
    // attributes are no longer visible inside that case.
    for(String t: r.elements()) {
      switch(t) {
        case E_WORKSHEET_SOURCE:
          cur.load(r);
          if(cur.selectByKey(ATTR_REF)) {
            final String refStr = cur.getCurrentValue();
            ReferenceParser parser = new ReferenceParser();
            // The ref text is parsed and copied into a new CellRange; a later name attribute can
            // replace this range.
            final CellRange refRange = parser.parseRange(refStr);
            range = new CellRange(refRange);
          }
          if(cur.selectByKey(ATTR_REF_ID)) {
            relId = cur.getCurrentValue();
          }
          if(cur.selectByKey(ATTR_SHEET)) {
            sheetName = cur.getCurrentValue();
            // id is read before sheet so the relationship target is known here. sourceTarget is
            // set from the id only in this sheet branch or in the undefined-name branch below.
            if(relId != null) {
              pivotCache.sourceTarget = rels.getById(relId);
            }
          }
          if(cur.selectByKey(ATTR_NAME)) {
            final String nameStr = cur.getCurrentValue();
            // A name attribute overrides ref: the defined name is looked up in the workbook, and
            // the branch taken depends on whether it exists.
            DefinedName dnn = workbook.getDefinedName(nameStr);

            // For an unknown name the source keeps the name text, uses the sheet attribute or else
            // the first sheet, and gets the single-cell range CellRange(0, 0, 0, 0), so the sheet
            // and range check at the end passes.
            if(dnn == null) {
              // Use first sheet as default
              if (sheetName == null) {
                sheetName = workbook.getSheet(0).getName();
              }
              range = new CellRange(0, 0, 0, 0);
              pivotCache.setSourceName(nameStr);
              if(relId != null) {
                pivotCache.sourceTarget = rels.getById(relId);
              }
            }           
            else {
              // The defined name is rendered to formula text through formatFormula with the
              // workbook configuration and the given format option flags.
              String sa = dnn.formatFormula(workbook, 0, 0, FormatOptions.create(workbook.getSettings().getConfig(), 1073741825));
              if (sa != null) {
                // Text with a sheet prefix and no parenthesis is split at the first "!":
                // "Data!A1:C10" gives sheetName "Data" and range A1:C10. Text containing "(" or
                // lacking "!" keeps whatever sheet and range were found earlier.
                int iParen = sa.indexOf("(");
                int iPos = sa.indexOf("!");
                if (iParen == -1 && iPos != -1) {
                  sheetName = sa.substring(0, iPos);
                  String refStr = sa.substring(iPos + 1);
                  ReferenceParser parser = new ReferenceParser();
                  final CellRange refRange = parser.parseRange(refStr);
                  range = new CellRange(refRange);
                }
                // The defined name is stored and loadOk set whenever the text is non-null, even
                // when it was not split, so the method returns true without calling setSourceRange
                // for this source.
                pivotCache.setSourceDefinedName(dnn);
                loadOk = true;
              }
            }
          }
          break;
        // Inside cacheSource only the ext children of extLst are read, through the same parseExt
        // used for the root extLst.
        case E_EXT_LST:
          for(String t2: r.elements()) {
            switch(t2) {
            case E_EXT:
              parseExt(r, pivotCache);
              break;
            }
          }
          break;
        default:
          break;
      }
    }
    // These cases skip setSourceRange: an external source already set its range above, and a
    // resolved defined name is recorded only through setSourceDefinedName.
    if(loadOk|| (pivotCache.connectionId != null)) {
      return true;
    }
    
    // Reached for a worksheet source without both a sheet and a range, for example a
    // worksheetSource with ref but no sheet attribute; load then returns null.
    if(range == null|| sheetName == null) {
      return false;
    }
    
    try {
      // An exception from setSourceRange is rethrown unchanged, and load's catch turns it into a
      // null result.
      pivotCache.setSourceRange(sheetName, range);
    } catch (Exception e) {
      throw e;
    }
    return true;
  }
  
  /**
   * Walks the root extLst and hands each ext element to parseExt; other children are ignored.
   */
  private void parseExtLst(final WorkbookSheet pivotCache, XmlReader r
      ) throws XmlException, XlsException {
    for(String t: r.elements()) {
      switch(t) {
        case E_EXT:
          parseExt(r, pivotCache);
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Reads one ext element. sourceConnection stores its name. pivotCacheDefinition writes all five
   * extension values and sets hasExtLst, using false or 0 for each attribute it lacks, so a second
   * pivotCacheDefinition overwrites the first completely.
   */
  private void parseExt(XmlReader r, final WorkbookSheet pivotCache) throws XmlException, XlsException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    for(String t2: r.elements()) {
      switch(t2) {
        case E_SOURCE_CONNECTION:
          cur.load(r);
          if(cur.selectByKey(ATTR_NAME)) {
            pivotCache.sourceConnectionName = cur.getCurrentValue();
          }
          break;
        case E_PIVOT_CACHE_DEFINITION:
          cur.load(r);
          boolean slicerData = false;
          boolean supportSubqueryNonVisual = false;
          boolean supportSubqueryCalcMem = false;
          boolean supportAddCalcMems = false;
          int pivotCacheId = 0;
          if(cur.selectByKey(ATTR_SLICER_DATA)) {
            slicerData = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_SUPPORT_SUBQUERY_NON_VISUAL)) {
            supportSubqueryNonVisual = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_SUPPORT_SUBQUERY_CALC_MEM)) {
            supportSubqueryCalcMem = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_SUPPORT_ADD_CALC_MEMS)) {
            supportAddCalcMems = cur.asBoolean();
          }  
          if(cur.selectByKey(ATTR_PIVOT_CACHE_ID)) {
            pivotCacheId = cur.asInt();
          }
          
          pivotCache.slicerData = slicerData;
          pivotCache.subqueryNonVisual = supportSubqueryNonVisual;
          pivotCache.subqueryCalcMem = supportSubqueryCalcMem;
          pivotCache.addCalcMems = supportAddCalcMems;
          pivotCache.pivotCacheId = pivotCacheId;
          pivotCache.hasExtLst = true;
          break;
        default:
          break;
      }
    }
  }
 
  /**
   * Reads calculatedItems. count must be present and non-negative or XlsException("InvalidFile")
   * is thrown, but it is not compared with the number of items read. Each calculatedItem gets its
   * own FormulaWriter from pivotCache, and its pivotArea children are read into the writer's state
   * before the formula text is written.
   */
  private void parseCalculatedItems(final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);
      
    if(pivotCache == null) {
      throw new AssertionError();
    }
    
    int count = -1;
    if(cur.selectByKey(ATTR_COUNT)) {
      count = cur.asInt();
    }
    if(count < 0) {
      throw new XlsException("InvalidFile");
    }
    
    // One PivotAreaXmlReader is reused for every item and every pivotArea.
    PivotAreaXmlReader pivotAreaReader = new PivotAreaXmlReader();
    
    for(String t: r.elements()) {
      // The cursor is reloaded for every child before the switch, so the formula lookup sees that
      // child's attributes.
      cur.load(r);
      switch(t) {
        case E_CALCULATED_ITEM:
          String formula = "";
          if(cur.selectByKey(ATTR_FORMULA)) {
              formula = cur.getCurrentValue();
          }
          WorkbookSheet.FormulaWriter items = pivotCache.newFormulaWriter();
          for(String t2: r.elements()) {
            switch(t2) {
              case E_PIVOT_AREA:
                pivotAreaReader.readPivotArea(items.getState(), r, cur);
                break;
              default:
                break;
            }
          }
          // An absent or empty formula is written as null rather than as an empty string.
          items.writeText(formula != null && formula.length() > 0 ? formula : null);
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Each map child becomes one MapEntry appended in document order; dimension and measureGroup are
   * set only when present, otherwise the MapEntry keeps its own values.
   */
  private void parseMaps(final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
      
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_MAP:
          int dimension = 0;
          int measureGroup = 0;
          MapEntry entry = new MapEntry();
          if(cur.selectByKey(ATTR_DIMENSION)) {
            dimension = cur.asInt();
            entry.dimension = dimension;
          }
          if(cur.selectByKey(ATTR_MEASURE_GROUP)) {
            measureGroup = cur.asInt();
            entry.measureGroup = measureGroup;
          }
          pivotCache.getMaps().add(entry);
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Each measureGroup becomes a MeasureGroup appended in document order, with name and caption
   * passed through XmlEscaper.unescape; absent attributes leave those fields untouched.
   */
  private void parseMeasureGroups(final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
      
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_MEASURE_GROUP:
          String name = null;
          String caption = null;
          MeasureGroup group = new MeasureGroup();
          if(cur.selectByKey(ATTR_NAME)) {
            name = cur.getCurrentValue();
            group.name = XmlEscaper.unescape(name);
          }
          if(cur.selectByKey(ATTR_CAPTION)) {
            caption = cur.getCurrentValue();
            group.caption = XmlEscaper.unescape(caption);
          }
          pivotCache.getMeasureGroups().add(group);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Each dimension becomes a PivotFieldInfo appended in document order. The attributes go into
   * differently named fields: name raw into name, uniqueName unescaped into caption, caption
   * unescaped into format, and measure into hidden. Code that reads getDimensions must use the
   * same mapping.
   */
  private void parseDimensions(final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
      
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_DIMENSION:
          String name = null;
          String uniqueName = null;
          String caption = null;
          boolean measure = false;
          PivotFieldInfo info = new PivotFieldInfo();
          if(cur.selectByKey(ATTR_NAME)) {
            name = cur.getCurrentValue();
            info.name = name;
          }
          if(cur.selectByKey(ATTR_UNIQUE_NAME)) {
            uniqueName = cur.getCurrentValue();
            info.caption = XmlEscaper.unescape(uniqueName);
          }
          if(cur.selectByKey(ATTR_CAPTION)) {
            caption = cur.getCurrentValue();
            info.format = XmlEscaper.unescape(caption);
          }
          if(cur.selectByKey(ATTR_MEASURE)) {
            measure = cur.asBoolean();
            info.hidden = measure;
          }
          pivotCache.getDimensions().add(info);
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Each kpi becomes a Kpi appended in document order. uniqueName, caption and measureGroup are
   * unescaped, while value, goal, status and trend are stored as read.
   */
  private void parseKpis(final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());

    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_KPI:
          Kpi kpi = new Kpi();
          String uniqueName = null;
          String caption = null;
          String measureGroup = null;
          String value = null;
          String goal = null;
          String status = null;
          String trend = null;
          if(cur.selectByKey(ATTR_UNIQUE_NAME)) {
            uniqueName = cur.getCurrentValue();
            kpi.uniqueName = XmlEscaper.unescape(uniqueName);
          }
          if(cur.selectByKey(ATTR_CAPTION)) {
            caption = cur.getCurrentValue();
            kpi.caption = XmlEscaper.unescape(caption);
          }
          if(cur.selectByKey(ATTR_MEASURE_GROUP)) {
            measureGroup = cur.getCurrentValue();
            kpi.measureGroup = XmlEscaper.unescape(measureGroup);
          }
          if(cur.selectByKey(ATTR_VALUE)) {
            value = cur.getCurrentValue();
            kpi.value = value;
          }
          if(cur.selectByKey(ATTR_GOAL)) {
            goal = cur.getCurrentValue();
            kpi.goal = goal;
          }
          if(cur.selectByKey(ATTR_STATUS)) {
            status = cur.getCurrentValue();
            kpi.status = status;
          }
          if(cur.selectByKey(ATTR_TREND)) {
            trend = cur.getCurrentValue();
            kpi.trend = trend;
          }
          pivotCache.getKpis().add(kpi);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Each cacheHierarchy becomes a CacheHierarchy. Only uniqueName, caption and
   * defaultMemberUniqueName are unescaped; the other text attributes are stored as read. Fields
   * are assigned only when their attribute is present, so the local defaults for count and
   * memberValueDatatype never reach the object, which keeps its own.
   */
  private void parseCacheHierarchies(final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
      
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_CACHE_HIERARCHY:
          String uniqueName = null;
          String caption = null;
          String defaultMemberUniqueName;
          String allUniqueName;
          String dimensionUniqueName;
          String displayFolder;
          String measureGroup;
          int count = 0;
          int memberValueDatatype = 1;
          CacheHierarchy hierarchy = new CacheHierarchy();
          if(cur.selectByKey(ATTR_UNIQUE_NAME)) {
            uniqueName = cur.getCurrentValue();
            hierarchy.uniqueName = XmlEscaper.unescape(uniqueName);
          }
          if(cur.selectByKey(ATTR_CAPTION)) {
            caption = cur.getCurrentValue();
            hierarchy.caption = XmlEscaper.unescape(caption);
          }
          if(cur.selectByKey(ATTR_MEASURE)) {
            hierarchy.measure = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_ATTRIBUTE)) {
            hierarchy.attribute = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_TIME)) {
            hierarchy.time = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_KEY_ATTRIBUTE)) {
            hierarchy.keyAttribute = cur.asBoolean();
          }
          if(cur.selectByKey(ATTR_DEFAULT_MEMBER)) {
            defaultMemberUniqueName = cur.getCurrentValue();
            hierarchy.defaultMemberUniqueName = XmlEscaper.unescape(defaultMemberUniqueName);
          }
          if(cur.selectByKey(ATTR_ALL_UNIQUE_NAME)) {
            allUniqueName = cur.getCurrentValue();
            hierarchy.allUniqueName = allUniqueName;
          }
          if(cur.selectByKey(ATTR_DIMENSION_UNIQUE_NAME)) {
            dimensionUniqueName = cur.getCurrentValue();
            hierarchy.dimensionUniqueName = dimensionUniqueName;
          }
          if(cur.selectByKey(ATTR_DISPLAY_FOLDER)) {
            displayFolder = cur.getCurrentValue();
            hierarchy.displayFolder = displayFolder;
          }
          if(cur.selectByKey(ATTR_MEASURE_GROUP)) {
            measureGroup = cur.getCurrentValue();
            hierarchy.measureGroup = measureGroup;
          }
          if(cur.selectByKey(ATTR_COUNT)) {
            count = cur.asInt();
            hierarchy.count = count;
          }
          if(cur.selectByKey(ATTR_MEMBER_VALUE_DATATYPE)) {
            memberValueDatatype = cur.asInt();
            hierarchy.memberValueDatatype = memberValueDatatype;
          }
          if(cur.selectByKey(ATTR_UNBALANCED)) {
            boolean unbalanced = cur.asBoolean();
            hierarchy.unbalanced = unbalanced;
          }
          if(cur.selectByKey(ATTR_HIDDEN)) {
            boolean hidden = cur.asBoolean();
            hierarchy.hidden = hidden;
          }
          if(cur.selectByKey(ATTR_ONE_FIELD)) {
            boolean oneField = cur.asBoolean();
            hierarchy.oneField = oneField;
          }
          // The hierarchy is added before its children are read, and parseFieldsUsage then fills
          // the same object already in the list; groupLevels children are skipped.
          pivotCache.getCacheHierarchies().add(hierarchy);
          for(String t2: r.elements()) {
            switch(t2) {
              case E_FIELDS_USAGE:
                parseFieldsUsage(hierarchy, pivotCache, r);
                break;
              case E_GROUP_LEVELS:
                break;
              default:
                break;
            }
          }
          break;
        default:
          break;
      }
    }
  }
  
  /**
   * Replaces fieldUsages with a new list on each call, so a second fieldsUsage drops the first.
   * Values keep document order: fieldUsage x="0" then x="3" gives [0, 3], and an entry without x
   * is skipped.
   */
  private void parseFieldsUsage(CacheHierarchy ch, final WorkbookSheet pivotCache, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    ch.fieldUsages = new ArrayList<Integer>();
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_FIELD_USAGE:
          int x;
          if(cur.selectByKey(ATTR_X)) {
            x = cur.asInt();
            ch.fieldUsages.add(x);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Reads cacheFields. count must be present and non-negative, though it is not matched against
   * the number of cacheField children. For each cacheField it adds a FieldValue to pivotCache,
   * keeps the database field count up to date, and reads the field's fieldGroup, sharedItems and
   * mpMap children.
   */
  private void parseCacheFields(final WorkbookSheet pivotCache, XmlReader r) throws XmlException, IOException, XlsException {
    int fieldIndex = 0;
    boolean databaseField = true;
    
    // These locals live across all fields. caption, propertyName, formula and memberPropertyField
    // are reset for each field, but name, formatIndex, hierarchy, level and databaseField are not,
    // so a field without one of those attributes takes the previous field's value.
    String name = null;
    String caption = null;
    String propertyName;
    String formula = null;
    
    int formatIndex = -1;
    int count = -1;
    
    int hierarchy = 0;
    int level = 0;
    boolean memberPropertyField;
    
    // Stays -1 until the first databaseField attribute read as false; from then on fieldIndex
    // stops advancing.
    int databaseIndex = -1;
    
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);
      
    if(cur.selectByKey(ATTR_COUNT)) {
      count = cur.asInt();
    }
    
    if(count < 0) {
      throw new XlsException("InvalidFile");
    }
    
    for(String t: r.elements()) {
      switch(t) {
        case E_CACHE_FIELD:
          cur.load(r);
          memberPropertyField = false;
          propertyName = null;
          caption = null;
          formula = null;
          if(cur.selectByKey(ATTR_NAME)) {
            name = cur.getCurrentValue();
            name = XmlEscaper.unescape(name);
          }
          if(cur.selectByKey(ATTR_CAPTION)) {
            caption = cur.getCurrentValue();
          }
          if(cur.selectByKey(ATTR_PROPERTY_NAME)) {
            propertyName = cur.getCurrentValue();
          }
          if(cur.selectByKey(ATTR_NUMFMTID)) {
            formatIndex = cur.asInt();
          }
          if(cur.selectByKey(ATTR_HIERARCHY)) {
            hierarchy = cur.asInt();
          }
          if(cur.selectByKey(ATTR_LEVEL)) {
            level = cur.asInt();
          }
          if(cur.selectByKey(ATTR_MEMBER_PROPERTY_FIELD)) {
            memberPropertyField = cur.asBoolean();
          }
          
          // A databaseField attribute set to false fixes the database field count at the index of
          // the first field that carries it. If that is the third field, the count goes 1, 2, and
          // then stays 2 for every later field.
          if(cur.selectByKey(ATTR_DATABASE_FIELD)) {
            databaseField = cur.asBoolean();
            if(!databaseField && databaseIndex < 0) {
              databaseIndex = fieldIndex;
              pivotCache.setDatabaseFieldCount(databaseIndex);
            }
          }
          
          if(cur.selectByKey(ATTR_FORMULA)) {
              formula = cur.getCurrentValue();
          }
          
          // The check sees carried-over values, so a later field missing name or numFmtId passes
          // on the previous field's values.
          if(name == null || formatIndex < 0) {
            throw new XlsException("InvalidFile");
          }
          
          if(databaseIndex < 0) {
            pivotCache.setDatabaseFieldCount(++fieldIndex);
          }
          // A field counts as calculated whenever a formula attribute is present, even an empty
          // one.
          boolean calculated = false;
          if(formula != null) {
            calculated = true;
          }
          FieldValue pcc = pivotCache.addField(name, calculated);
          // The formula is applied only when the new FieldValue reports getFixed(), and any
          // exception from setFormula is rethrown unchanged.
          if(pcc.getFixed()) {
            try {
              pcc.setFormula(formula);
            } catch (Exception e) {
              throw e;
            }
          }
          // hierarchy and level are copied only when non-zero.
          if(hierarchy != 0) {
            pcc.hierarchy = hierarchy;
          }
          if(level != 0) {
            pcc.level = level;
          }
          pcc.caption = caption;
          // numFmtId is used as an index into the workbook's formats to pick the field's style.
          pcc.setStyleRef(workbook.getFormatAt(formatIndex));
          if(propertyName != null) {
            pcc.propertyName = propertyName;
          }
          if(memberPropertyField) {
            pcc.memberPropertyField = memberPropertyField;
          }
          // fieldGroup receives the current databaseField value for its base check, sharedItems
          // fills the field's items, and each mpMap with v appends to the member property maps.
          for(String t2: r.elements()) {
            switch(t2) {
              case E_FIELD_GROUP:
                parseFieldGroup(pivotCache, pcc, r, databaseField);
                break;
              case E_SHARED_ITEMS:
                parseSharedItems(pcc, r);
                break;
              case E_MP_MAP:
                cur.load(r);
                if(cur.selectByKey(ATTR_V)) {
                  int v = cur.asInt();
                  pcc.getMemberPropertyMaps().add(v);
                }
                break;
              default:
                break;
            }
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Reads sharedItems onto field. The contains flags are reset to their defaults first, so flags
   * left out of this element do not keep values from an earlier call; min and max dates and values
   * are set only when present.
   */
  private void parseSharedItems(FieldValue field, XmlReader r) throws XmlException, XlsException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);

    // Defaults for the sharedItems flags
    field.setContainsSemiMixedTypes(true);
    field.setContainsNonDate(true);
    field.setContainsDate(false);
    field.setContainsString(true);
    field.setContainsBlank(false);
    field.setContainsMixedTypes(false);
    field.setContainsNumber(false);
    field.setContainsInteger(false);
    // count defaults to 0. Items are parsed only when count is positive, and afterwards
    // getSizeCount must equal count or AssertionError is thrown. For count="3" with three items
    // the sizes match; with count absent no items are read and the size must already be 0.
    int count = 0;

     // Initialize values based on parsing
    if(cur.selectByKey(ATTR_CONTAINS_SEMI_MIXED_TYPES)) {
      field.setContainsSemiMixedTypes(cur.asBoolean());
    }
    if(cur.selectByKey(ATTR_CONTAINS_NON_DATE)) {
      field.setContainsNonDate(cur.asBoolean());
    }
    if(cur.selectByKey(ATTR_CONTAINS_DATE)) {
      field.setContainsDate(cur.asBoolean());
    }
    if(cur.selectByKey(ATTR_CONTAINS_STRING)) {
      field.setContainsString(cur.asBoolean());
    }      
    if(cur.selectByKey(ATTR_CONTAINS_BLANK)) {
      field.setContainsBlank(cur.asBoolean());
    }      
    if(cur.selectByKey(ATTR_CONTAINS_MIXED_TYPES)) {
      field.setContainsMixedTypes(cur.asBoolean());
    }      
    if(cur.selectByKey(ATTR_CONTAINS_NUMBER)) {
      field.setContainsNumber(cur.asBoolean());
    }
    if(cur.selectByKey(ATTR_CONTAINS_INTEGER)) {
      field.setContainsInteger(cur.asBoolean());
    }    
    if(cur.selectByKey(ATTR_MIN_DATE)) {
      field.setStartDate(cur.asCalendar());
    }      
    if(cur.selectByKey(ATTR_MAX_DATE)) {
      field.setEndDate(cur.asCalendar());
    }      
    if(cur.selectByKey(ATTR_MIN_VALUE)) {
      field.setMinValue(cur.asDouble());
    }      
    if(cur.selectByKey(ATTR_MAX_VALUE)) {
      field.setMaxValue(cur.asDouble());
    }      
    if(cur.selectByKey(ATTR_COUNT)) {
      count = cur.asInt();
    }

    if(count > 0) {
      parseItems(field, r);
    }          
    if(field.getSizeCount() != count) {
      throw new AssertionError();
    }
    // sharedCount is stored only after the size check passes.
    field.sharedCount = count;
  }

  /**
   * Reads the item children of sharedItems or groupItems into field, one put call per item kind,
   * then calls finishItems and recalculate once after the last item. Children with other names are
   * skipped.
   */
  private void parseItems(FieldValue field, XmlReader r) throws XmlException, XlsException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
      
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_M:
          field.putBlank();
          break;
        case E_N:
          // An n without v is stored as NaN rather than skipped.
          double number = Double.NaN;
          if(cur.selectByKey(ATTR_V)) {
            number = cur.asDouble();
          }
          field.putDoubleValue(number);
          break;
        case E_B:
          // b, e and d items without v add nothing to field, so they do not count toward the
          // caller's size check.
          boolean b = false;
          if(cur.selectByKey(ATTR_V)) {
            b = cur.asBoolean();
            field.putBooleanValue(b);
          }
          break;
        case E_E:
          String errorCode = null;
          if(cur.selectByKey(ATTR_V)) {
            errorCode = cur.getCurrentValue();
            // The error text is coded through errorCodeOf: v="#DIV/0!" adds code 2, and unknown
            // text adds 7.
            field.addErrorItem(errorCodeOf(errorCode));
          }
          break;
        case E_S:
          CellValue si;
          String sv = null;
          String c = null;
          boolean f = false; 
          if(cur.selectByKey(ATTR_V)) {
            sv = cur.getCurrentValue();
          }
          if(cur.selectByKey(ATTR_C)) {
            c = cur.getCurrentValue();
          }
          if(cur.selectByKey(ATTR_F)) {
            f = cur.asBoolean();
          }
          // An s item must carry v, or XlsException("InvalidFile") is thrown.
          if(sv == null) {
            throw new XlsException("InvalidFile");
          }
          // f chooses the put call: true goes through putStringValue, otherwise putStringItem. A c
          // attribute is then stored as the comment of the returned value.
          si = f? field.putStringValue(sv): field.putStringItem(sv);
          if(c != null) {
            si.comment = c;
          }
          break;
        case E_D:
          if(cur.selectByKey(ATTR_V)) {
            field.putCalendarValue(cur.asCalendar());
          }
          break;
        default:
          break;
      }
    }
    field.finishItems();
    field.recalculate();
  }

  /**
   * Reads fieldGroup for pcc. par and base default to -1. The field itself is the base when base
   * is absent or equals pcc's legacy index, and that must agree with the cacheField's
   * databaseField flag or AssertionError is thrown. For base="2" on a field whose legacy index is
   * 4, the base is pivotCache.cellAt(2) and databaseField must be false.
   */
  private void parseFieldGroup(final WorkbookSheet pivotCache, FieldValue pcc, XmlReader r, boolean databaseField) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
      cur.load(r);
      
      if(pcc == null) {
        throw new AssertionError();
      }
      
      int parentIndex = -1;
      int baseIndex = -1;
      if(cur.selectByKey(ATTR_PAR)) {
        parentIndex = cur.asInt();
      }
      if(cur.selectByKey(ATTR_BASE)) {
        baseIndex = cur.asInt();
      }
     
      boolean effectiveParentField = (baseIndex < 0 || baseIndex == pcc.getLegacyNewIndex());
      if(effectiveParentField != databaseField) {
        throw new AssertionError();
      }
      
      FieldValue parentCacheField = effectiveParentField ? pcc : pivotCache.cellAt(baseIndex);
      // pcc is discrete unless its base field is grouped or shrunk, and it is underlined whenever
      // a par index is given.
      pcc.setDiscrete(!parentCacheField.getGrouped() && !parentCacheField.getShrink());
      pcc.setUnderline(parentIndex >= 0);
      pcc.setGroupRange(parentIndex, baseIndex);
      
      // rangePr is allowed only on a non-text group and discretePr only on a text group; the wrong
      // one throws AssertionError. groupItems is read in either case.
      for(String t: r.elements()) {
        switch(t) {
          case E_RANGE_PR:
            if(pcc.isTextGroup()) {
              throw new AssertionError(); 
            }
            parseRangePr(pcc, r);
            break;
          case E_DISCRETE_PR:
            if(!pcc.isTextGroup()) {
              throw new AssertionError(); 
            }
            parseDiscretePr(pcc, r);
            break;
          case E_GROUP_ITEMS:
            parseGroupItems(pcc, r);
            break;
          default:
            break;
      }
    }
  }

  /**
   * Reads the x indexes of discretePr into an int array. count is required, every x needs a
   * non-negative v, and more than count x entries throw XlsException("InvalidFile").
   */
  private void parseDiscretePr(FieldValue pcc, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);
    int count = -1;
    if(cur.selectByKey(ATTR_COUNT)) {
      count = cur.asInt();
    }
    
    if(count < 0) {
      throw new XlsException("InvalidFile");
    }
    
    int[] x = new int[0];
    int index = 0;
    for(String t: r.elements()) {
      cur.load(r);
      switch(t) {
        case E_X:
          int value = -1;
          if(cur.selectByKey(ATTR_V)) {
            value = cur.asInt();
          }
          if(value < 0 || index >= count) {
            throw new XlsException("InvalidFile");
          }
          if(index == x.length) {
            // The array grows by half its length, at least 1, and never past count; grown < 0
            // catches int overflow. For count 5 the lengths go 1, 2, 3, 4, then 6 capped to 5.
            int grown = x.length + Math.max(1, x.length >> 1);
            if(grown < 0 || grown > count) {
              grown = count;
            }
            x = Arrays.copyOf(x, grown);
          }
          x[index++] = value;
          break;
        default:
          break;
      }
    }
    
    // The array is trimmed only when fewer x arrived than its length: with count 100 and five x,
    // length 6 is copied down to 5, while with four x the length-4 array is passed as it is. No x
    // gives an empty array.
    pcc.setDiscreteItems(index == x.length ? x : Arrays.copyOf(x, index));
  }

  /**
   * Reads rangePr onto pcc. autoStart, autoEnd and a group interval of 1.0 are set first as
   * defaults and then overwritten by any attribute present; groupBy changes only when present.
   */
  private void parseRangePr(FieldValue pcc, XmlReader r) throws XlsException, IOException, XmlException {  
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);
   
    // Default attribute values
    pcc.setAutoStart(true);
    pcc.setAutoEnd(true);
    pcc.setGroupInterval(1.0);

    if(cur.selectByKey(ATTR_AUTO_START)) {
      boolean autoStart = cur.asBoolean();
      pcc.setAutoStart(autoStart);
    }
    if(cur.selectByKey(ATTR_AUTO_END)) {
      boolean autoEnd = cur.asBoolean();
      pcc.setAutoEnd(autoEnd);
    }
    String grpBy = null;
    if(cur.selectByKey(ATTR_GROUP_BY)) {
      grpBy = cur.getCurrentValue();
      // The unit text is coded through timeUnitCodeOf, so "quarters" gives 6 and unknown text
      // gives 0.
      pcc.setGroupBy(timeUnitCodeOf(grpBy));
    }
    if(cur.selectByKey(ATTR_START_DATE)) {
      // Each bound is written twice: the start date goes to both setStartDate and setDateSetting,
      // a start number to both setStartValue and setAmountSetting, and the end bounds likewise.
      pcc.setStartDate(cur.asCalendar());
      pcc.setDateSetting(cur.asCalendar());
    }
    if(cur.selectByKey(ATTR_END_DATE)) {
      pcc.setEndDate(cur.asCalendar());
      pcc.setEndDateSetting(cur.asCalendar());
    }
    double d = Double.NaN;
    if(cur.selectByKey(ATTR_START_NUM)) {
      d = cur.asDouble();
      pcc.setStartValue(d);
      pcc.setAmountSetting(d);
    }
    d = Double.NaN;
    if(cur.selectByKey(ATTR_END_NUM)) {
      d = cur.asDouble();
      pcc.setEndValue(d);
      pcc.setEndAmountSetting(d);
    }
    d = Double.NaN;
    if(cur.selectByKey(ATTR_GROUP_INTERVAL)) {
      d = cur.asDouble();
      pcc.setGroupInterval(d);
    }
  }

  /**
   * Reads groupItems into field through parseItems, which always runs here, unlike in
   * parseSharedItems. count defaults to -1. A non-text group compares count with getItemCount and
   * a text group with getSizeCount; a mismatch throws AssertionError.
   */
  private void parseGroupItems(FieldValue field, XmlReader r) throws XlsException, IOException, XmlException {
    NamedValueCursor cur  = new NamedValueCursor(workbook.getSettings());
    cur.load(r);
    int count = -1;
    if(cur.selectByKey(ATTR_COUNT)) {
      count = cur.asInt();
    }
    parseItems(field, r);
    if(!field.isTextGroup()) {
      if(field.getItemCount() != count) {
        throw new AssertionError();
      }
    } else {
      if(field.getSizeCount() != count) {
        throw new AssertionError();
      }
    }
  }

  // Namespaces
  private static final String NS_SPREADSHEETML = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
  /**
   * Namespaces for the definition: SpreadsheetML as default, relationships under prefix r and the
   * 2014 revision namespace under xr.
   */
  private static final String NS_RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
  private static final String NS_OFFICE2014_REVISION = "http://schemas.microsoft.com/office/spreadsheetml/2014/revision";

  // Element names
  private static final String E_CACHE_SOURCE = "cacheSource";
  /**
   * Local element names matched in the switch statements; string case labels need compile-time
   * constants, which these literal static finals are.
   */
  private static final String E_CACHE_FIELDS = "cacheFields";
  private static final String E_CACHE_HIERARCHIES = "cacheHierarchies";
  private static final String E_KPIS = "kpis";
  private static final String E_DIMENSIONS = "dimensions";
  private static final String E_MEASURE_GROUPS = "measureGroups";
  private static final String E_MAPS = "maps";
  private static final String E_CALCULATED_ITEMS = "calculatedItems";
  private static final String E_EXT_LST = "extLst";
  private static final String E_EXT = "ext";
  private static final String E_SOURCE_CONNECTION = "sourceConnection";
  private static final String E_PIVOT_CACHE_DEFINITION = "pivotCacheDefinition";
  private static final String E_WORKSHEET_SOURCE = "worksheetSource";
  private static final String E_CACHE_FIELD = "cacheField";
  private static final String E_SHARED_ITEMS = "sharedItems";
  private static final String E_MAP = "map";
  private static final String E_MEASURE_GROUP = "measureGroup";
  private static final String E_DIMENSION = "dimension";
  private static final String E_KPI = "kpi";
  private static final String E_CACHE_HIERARCHY = "cacheHierarchy";
  private static final String E_GROUP_LEVELS = "groupLevels";
  private static final String E_FIELDS_USAGE = "fieldsUsage";
  private static final String E_FIELD_USAGE = "fieldUsage";
  private static final String E_FIELD_GROUP = "fieldGroup";
  private static final String E_MP_MAP = "mpMap";
  private static final String E_M = "m";
  private static final String E_X = "x";
  private static final String E_B = "b";
  private static final String E_E = "e";
  private static final String E_N = "n";
  private static final String E_S = "s";
  private static final String E_D = "d";
  private static final String E_CALCULATED_ITEM = "calculatedItem";
  private static final String E_PIVOT_AREA = "pivotArea";
  private static final String E_DISCRETE_PR = "discretePr";
  private static final String E_RANGE_PR = "rangePr";
  private static final String E_GROUP_ITEMS = "groupItems";
  
  // Attributes
  private static final String ATTR_SAVE_DATA = "saveData";
  /**
   * Attribute names looked up with selectByKey. id serves both the root, resolved through getIdOf,
   * and worksheetSource, resolved through getById.
   */
  private static final String ATTR_ENABLE_REFRESH = "enableRefresh";
  private static final String ATTR_REFRESH_ON_LOAD = "refreshOnLoad";
  private static final String ATTR_UPGRADE_ON_REFRESH = "upgradeOnRefresh";
  private static final String ATTR_INVALID = "invalid";
  private static final String ATTR_BACKGROUND_QUERY = "backgroundQuery";
  private static final String ATTR_CREATED_VERSION = "createdVersion";
  private static final String ATTR_REFRESHED_VERSION = "refreshedVersion";
  private static final String ATTR_MIN_REFRESHABLE_VERSION = "minRefreshableVersion";
  private static final String ATTR_RECORD_COUNT = "recordCount";
  private static final String ATTR_SUPPORT_SUBQUERY = "supportSubquery";
  private static final String ATTR_SUPPORT_ADVANCED_DRILL = "supportAdvancedDrill";
  private static final String ATTR_REF_ID = "id";
  private static final String ATTR_REFRESHED_BY = "refreshedBy";
  private static final String ATTR_REFRESHED_DATE = "refreshedDate";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_REF = "ref";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_V = "v";
  private static final String ATTR_UNIQUE_NAME = "uniqueName";
  private static final String ATTR_CAPTION = "caption";
  private static final String ATTR_MEASURE_GROUP = "measureGroup";
  private static final String ATTR_VALUE = "value";
  private static final String ATTR_GOAL = "goal";
  private static final String ATTR_STATUS = "status";
  private static final String ATTR_TREND = "trend";
  private static final String ATTR_ATTRIBUTE = "attribute";
  private static final String ATTR_TIME = "time";
  private static final String ATTR_KEY_ATTRIBUTE = "keyAttribute";
  private static final String ATTR_DEFAULT_MEMBER = "defaultMemberUniqueName";
  private static final String ATTR_ALL_UNIQUE_NAME = "allUniqueName";
  private static final String ATTR_DIMENSION_UNIQUE_NAME = "dimensionUniqueName";
  private static final String ATTR_DISPLAY_FOLDER = "displayFolder";
  private static final String ATTR_MEMBER_VALUE_DATATYPE = "memberValueDatatype";
  private static final String ATTR_UNBALANCED = "unbalanced";
  private static final String ATTR_HIDDEN = "hidden";
  private static final String ATTR_ONE_FIELD = "oneField";
  private static final String ATTR_X = "x";
  private static final String ATTR_NUMFMTID = "numFmtId";
  private static final String ATTR_HIERARCHY = "hierarchy";
  private static final String ATTR_LEVEL = "level";
  private static final String ATTR_MEMBER_PROPERTY_FIELD = "memberPropertyField";
  private static final String ATTR_DATABASE_FIELD = "databaseField";
  private static final String ATTR_COUNT = "count";
  private static final String ATTR_PROPERTY_NAME = "propertyName";
  private static final String ATTR_CONTAINS_SEMI_MIXED_TYPES = "containsSemiMixedTypes";
  private static final String ATTR_CONTAINS_NON_DATE = "containsNonDate";
  private static final String ATTR_CONTAINS_DATE = "containsDate";
  private static final String ATTR_CONTAINS_STRING = "containsString";
  private static final String ATTR_CONTAINS_BLANK = "containsBlank";
  private static final String ATTR_CONTAINS_MIXED_TYPES = "containsMixedTypes";
  private static final String ATTR_CONTAINS_NUMBER = "containsNumber";
  private static final String ATTR_CONTAINS_INTEGER = "containsInteger";
  private static final String ATTR_MIN_DATE = "minDate";
  private static final String ATTR_MAX_DATE = "maxDate";
  private static final String ATTR_MIN_VALUE = "minValue";
  private static final String ATTR_MAX_VALUE = "maxValue";
  private static final String ATTR_C = "c";
  private static final String ATTR_F = "f";
  private static final String ATTR_AUTO_START = "autoStart";
  private static final String ATTR_AUTO_END = "autoEnd";
  private static final String ATTR_GROUP_BY = "groupBy";
  private static final String ATTR_START_DATE = "startDate";
  private static final String ATTR_END_DATE = "endDate";
  private static final String ATTR_START_NUM = "startNum";
  private static final String ATTR_END_NUM = "endNum";
  private static final String ATTR_GROUP_INTERVAL = "groupInterval";
  private static final String ATTR_PAR = "par";
  private static final String ATTR_BASE = "base";
  private static final String ATTR_SLICER_DATA = "slicerData";
  private static final String ATTR_SUPPORT_SUBQUERY_NON_VISUAL = "supportSubqueryNonVisual";
  private static final String ATTR_SUPPORT_SUBQUERY_CALC_MEM = "supportSubqueryCalcMem";
  private static final String ATTR_SUPPORT_ADD_CALC_MEMS = "supportAddCalcMems";
  private static final String ATTR_PIVOT_CACHE_ID = "pivotCacheId";
  private static final String ATTR_CONNECTION_ID = "connectionId";
  private static final String ATTR_SHEET = "sheet";
  private static final String ATTR_FORMULA = "formula";
  private static final String ATTR_MEASURE = "measure";
  private static final String ATTR_DIMENSION = "dimension";
  
  // Attribute values
  private static final String VALUE_WORKSHEET = "worksheet";
  /**
   * Source types compared with equals, so unlike errorCodeOf and timeUnitCodeOf the match is
   * case-sensitive; any other type makes cacheSource unusable.
   */
  private static final String VALUE_EXTERNAL = "external";   
}
