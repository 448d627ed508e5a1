/*
 * Holds the data source chosen for a pivot table, in one of three modes: a sheet range or formula,
 * a query, or the cache of an existing pivot. Each public setter runs between beginUpdate and
 * endUpdate, which clear the sheet's calc and sheet caches. loadFrom records a pivot's current
 * source and marks the binder as not attached. adjustPivot then applies the chosen source. When
 * attached, it attaches a new cache; otherwise it rebuilds the pivot only when the source or query
 * object differs from the loaded one.
 */
package com.selnotia.ss.pivot;

import com.selnotia.Sheet;
import com.selnotia.data.SXQuery;
import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.SheetImpl;

public class PivotSourceBinder
  {
    public static final class SourceMode extends com.selnotia.util.ShortEnum
      {
        public static final SourceMode formulaSource = new SourceMode();
        public static final SourceMode querySource = new SourceMode();
        public static final SourceMode pivotSource = new SourceMode();

      }
    private final SheetImpl sheet;
    /**
     * Source and query seen by loadFrom. adjustPivot compares against them by reference to decide
     * whether the pivot must be rebuilt.
     */
    private com.selnotia.spreadsheet.SheetRef lastSource;
    private SourceMode state;
    private boolean attached;
    private PivotTable2 boundPivot;
    private com.selnotia.spreadsheet.SheetRef source;
    private SXQuery lastQuery, query;
    private com.selnotia.spreadsheet.Value formulaRange;
    private PivotTable2 pivot;
    /**
     * Pivots gathered from the workbook's pivot cache at construction. The first one is the source
     * used in pivot mode.
     */
    private com.selnotia.util.MutableArray pivotList;
    private final Bounds sourceRange;

    protected PivotSourceBinder (SheetImpl sheet, Bounds range)
      {
        super ();
        this.sheet = sheet;
        state = SourceMode.formulaSource;
        attached = true;
        query = null;
        source = null;
        boundPivot = null;
        pivotList = new com.selnotia.util.MutableArray (PivotTable2.class);
        getWorkbook ().getPivotCache ().updateSheets (pivotList);
        if (pivotList.size () > 0)
          pivot = (PivotTable2)pivotList.get (0);
        // A null range makes resolveSourceRange return null.
        sourceRange = (range == null) ? null : new Bounds (range);
      }
    public void beginUpdate()
      {
        sheet.clearCalcCache ();
      }
    public void endUpdate()
      {
        sheet.clearSheetCache ();
      }
    private SheetImpl getSheet ()
      {
        return sheet;
      }
    private com.selnotia.ss.Workbook getWorkbook ()
      {
        return sheet.getBook ();
      }
    private com.selnotia.formula.RecalcEngine getRangeHelper ()
      {
        return getWorkbook ().calcEngine ();
      }
    private com.selnotia.spreadsheet.DrawObject createRange (Sheet sheet,
                                                         int x1, int y1, int x2, int y2)
      {
        com.selnotia.spreadsheet.DrawObject result;
        Bounds range = new Bounds (x1, y1, x2, y2);
        // The parameter shadows the field. With no sheet, the range is compiled without a sheet
        // reference; otherwise it is compiled against the given sheet.
        if (sheet == null)
          result = getRangeHelper ().compileRange (new CellRange2 (range));
        else
          result = getRangeHelper ().compileRangeRef ((SheetImpl)sheet, getWorkbook (), new CellRange2 (range));
        return result;
      }
    public com.selnotia.spreadsheet.DrawObject resolveSourceRange()
      {
        com.selnotia.spreadsheet.CellRange2 range;
        
        // An unbounded range is expanded first and returned only if it became bounded; a bounded
        // range is returned unless it is blank. Any other case gives null, which setSourceRange
        // rejects with InvalidSourceReference.
        if (sourceRange != null)
          if (sourceRange.isUnbounded ())
            {
              range = new com.selnotia.spreadsheet.CellRange2 (sourceRange.getFirstRow (), sourceRange.getFirstCol (), sourceRange.getLastRow (), sourceRange.getLastCol ());
              sheet.expandRange (range, 0);
              if (!range.isUnbounded ())
                return createRange (sheet,
                                    range.getX1 (), range.getY1 (),
                                    range.getX2 (), range.getY2 ());
            }
          else if (!sheet.isRangeBlank (new com.selnotia.spreadsheet.CellRange2 (sourceRange.getFirstRow (), sourceRange.getFirstCol (), sourceRange.getLastRow (), sourceRange.getLastCol ())))
            return createRange (sheet,
                                sourceRange.getX1 (), sourceRange.getY1 (),
                                sourceRange.getX2 (), sourceRange.getY2 ());
        return null;
      }
    public void setState (SourceMode mode)
      throws com.selnotia.util.XlsException
      {
        // Pivot mode is refused when the constructor found no pivot to draw from.
        if ((mode == SourceMode.pivotSource) && (pivotList.size () == 0))
          throw new com.selnotia.util.XlsException ("InvalidState");
        state = mode;
      }
    public void setQuery (SXQuery newQuery)
      throws com.selnotia.util.XlsException
      {
        beginUpdate ();
        try
          {
            setState (SourceMode.querySource);
            query = newQuery;
          }
        finally
          {
            endUpdate ();
          }
      }
    public void setRange (Sheet sheet,
                          int x1, int y1, int x2, int y2)
      throws com.selnotia.util.XlsException
      {
        beginUpdate ();
        try
          {
            setSourceRange (createRange (sheet, x1, y1, x2, y2));
          }
        finally
          {
            endUpdate ();
          }
      }
    public void setSourceRange (com.selnotia.spreadsheet.DrawObject drawObject)
      throws com.selnotia.util.XlsException
      {
        beginUpdate ();
        try
          {
            // A null object fails before the source or the mode is touched.
            if (drawObject == null)
              throw new com.selnotia.util.XlsException ("InvalidSourceReference");
            source = getRangeHelper ().newRefHandle (getSheet (), drawObject, false, true);
            // The mode becomes formula only after the new reference handle exists.
            setState (SourceMode.formulaSource);
          }
        finally
          {
            endUpdate ();
          }
      }
    private void applyFormula (String formula, com.selnotia.util.FormatOptions options)
      throws com.selnotia.util.XlsException
      {
        // The previous formulaRange is passed back to the parser and replaced by the result, whose
        // formula becomes the source range.
        formulaRange = getSheet ().parseFormula (formula, 0, 0, 1076887554, formulaRange, options);
        setSourceRange (formulaRange.formula);
      }
    public void setFormula (String formula)
      throws com.selnotia.util.XlsException
      {
        beginUpdate ();
        try
          {
            applyFormula (formula, com.selnotia.util.FormatOptions.create (getWorkbook ().getContext ().getConfig (), 536870912));
          }
        finally
          {
            endUpdate ();
          }
      }
    protected void checkDataSource ()
      throws com.selnotia.util.XlsException
      {
        if ((state == SourceMode.querySource) && (query == null))
          throw new com.selnotia.util.XlsException ("InvalidDataSource");
      }
    private void attachHandler (PivotTable2 pt, WorkbookSheet cache)
      throws com.selnotia.util.XlsException
      {
        // Gives the pivot the new cache, then registers the cache with the workbook's pivot
        // collection, then refreshes.
        com.selnotia.ss.Workbook book = pt.getWorkbook ();
        pt.setCache (cache);
        book.getPivotCache ().addField (cache);
        pt.refresh ();
      }
    // Rebuilds the pivot table through a scratch workbook so that it picks up the new data source.
    private PivotTable2 cloneWithHandler (PivotTable2 pt, com.selnotia.spreadsheet.DataSource handler)
      throws com.selnotia.util.XlsException
      {
        com.selnotia.ss.Workbook book, tempBook;
        SheetImpl sheet1, sheet2;
        PivotTable2 pt2, pt3;
        
        book = pt.getWorkbook ();
        sheet1 = pt.getSheet ();
        tempBook = new com.selnotia.ss.Workbook (book.getContext ());
        boolean detachedHere = false, done = false;
        try
          {
            tempBook.initDefaults ();
            sheet2 = tempBook.getSheetAt (0);
            // The pivot is cloned into the scratch sheet and given the new content there, and then
            // the original is detached. The clone is copied back into the original sheet as a new
            // table. The scratch clone is released before the new table is reset, registered on
            // the sheet and refreshed.
            pt2 = (PivotTable2)pt.clone (new com.selnotia.spreadsheet.CopyContext (sheet2, sheet1));
            pt2.getCache ().setContent (handler);
            pt.setDetached (true);
            detachedHere = true;
            pt3 = (PivotTable2)pt2.clone (new com.selnotia.spreadsheet.CopyContext (sheet1, sheet2));
            book.getContext ().releasePivot (pt2);
            pt3.reset ();
            sheet1.addPivotRange (pt3);
            // Query content is set on the final cache as well as on the scratch one.
            if (handler instanceof PivotQueryData)
              pt3.getCache ().setContent (handler);
            pt3.refresh ();
            done = true;
          }
        finally
          {
            // If a step failed after detaching, the original pivot is attached again. The scratch
            // workbook is disposed on every path.
            if (!done && detachedHere)
              pt.setDetached (false);
            tempBook.dispose ();
          }
        return pt3;
      }
    protected PivotTable2 adjustPivot (PivotTable2 pt)
      throws com.selnotia.util.XlsException
      {
        com.selnotia.ss.Workbook book;
        
        book = pt.getWorkbook ();
        if (state == SourceMode.formulaSource)
          {
            // With no source yet, one is resolved from the stored range; a null result throws
            // InvalidSourceReference.
            if (source == null)
              {
                setSourceRange (resolveSourceRange ());
              }
            if (attached)
              {
                attachHandler (pt, new WorkbookSheet (book, source));
              }
            else if (source != lastSource)
              {
                pt = cloneWithHandler (pt, source);
              }
          }
        else if (state == SourceMode.querySource)
          {
            if (attached)
              {
                PivotQueryData queryCache = new PivotQueryData (book);
                queryCache.setQuery (query);
                WorkbookSheet cache = new WorkbookSheet (book, source);
                cache.setContent (queryCache);
                // The query data and the cache refer to each other: the cache holds the query data
                // as content and acts as its row writer.
                queryCache.setRowWriter (cache);
                attachHandler (pt, cache);
              }
            else if (query != lastQuery)
              {
                PivotQueryData queryCache = new PivotQueryData (book);
                queryCache.setQuery (query);
                pt = cloneWithHandler (pt, queryCache);
                // The row writer must be the cache of the rebuilt pivot, so it is set only after
                // cloneWithHandler returns.
                queryCache.setRowWriter (pt.getCache ());
              }
          }
        else if (state == SourceMode.pivotSource)
          {
            // When pt is not the source pivot, the source's cache is transferred into pt's
            // workbook collection, and pt is added as an owner.
            if (pivot != pt)
              {
                PivotFieldCollection tables = pivot.getWorkbook ().getPivotCache ();
                WorkbookSheet cache1 = pivot.getCache ();
                WorkbookSheet cache2 = pt.getWorkbook ().getPivotCache ().transferField (tables, cache1);
                pt.setCache (cache2);
                cache2.addOwner (pt);
              }
          }
        return pt;
      }
    protected void loadFrom (PivotTable2 pt)
      {
        WorkbookSheet cache = pt.getCache ();
        com.selnotia.spreadsheet.DataSource handler = cache.getContent ();
        // Content type 3 means query mode; any other type is read as a sheet reference.
        state = cache.getContentType () == 3 ? SourceMode.querySource : SourceMode.formulaSource;
        attached = false;
        boundPivot = pt;
        if (state == SourceMode.formulaSource)
          {
            source = (com.selnotia.spreadsheet.SheetRef)handler;
          }
        else if (state == SourceMode.querySource)
          {
            query = ((PivotQueryData)handler).getQuery ();
          }
        lastSource = source;
        lastQuery = query;
      }
  }
