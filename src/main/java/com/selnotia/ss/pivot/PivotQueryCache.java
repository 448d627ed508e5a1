/*
 * Feeds the rows of an SXQuery into a RowSink for a pivot cache. setQuery moves the row listener
 * registration from the old query to the new one. pushHeaders runs a query refresh through the
 * inner QueryLoader, load pushes one row into the target and flushHeaders pushes column headers.
 * QueryLoader builds header names from the query's metadata before the first row, and that column
 * count bounds later rows. compare counts two caches as equal when they share the same query
 * object and equal name and key.
 */
package com.selnotia.ss.pivot;

import com.selnotia.data.SXQuery;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;

public class PivotQueryCache extends com.selnotia.util.ContextBase
      implements com.selnotia.data.ParameterKind, com.selnotia.spreadsheet.PivotCacheTarget {
   private final transient com.selnotia.util.TextBuffer buffer = new com.selnotia.util.TextBuffer();
   private final QueryLoader loader;
   private final com.selnotia.util.ListenerRegistration listeners;
   private final com.selnotia.ss.Workbook workbook;
   /**
    * Name and key come from create; setQuery clears both, and they are transient.
    */
   private transient String cachedName;
   private transient String cachedKey;
   private com.selnotia.spreadsheet.RowSink target;

   public static PivotQueryCache create(com.selnotia.ss.Workbook workbook, com.selnotia.spreadsheet.RowSink target, String name, String key) {
      return new PivotQueryCache(workbook, target, name, key);
   }

   protected PivotQueryCache(PivotQueryCache source, com.selnotia.util.CopyInfo copyInfo) {
      super(source, copyInfo);
      this.loader = new PivotQueryCache.QueryLoader(this);
      this.listeners = new com.selnotia.util.ListenerRegistration(this);
      // The workbook is resolved through copyInfo, while loader and listener registration are new
      // for the copy.
      this.workbook = (com.selnotia.ss.Workbook)com.selnotia.util.DeepCopy.copy((SharedConst)source.workbook, copyInfo);
   }

   private PivotQueryCache(com.selnotia.ss.Workbook workbook, com.selnotia.spreadsheet.RowSink target, String name, String key) {
      this.loader = new PivotQueryCache.QueryLoader(this);
      this.listeners = new com.selnotia.util.ListenerRegistration(this);
      this.workbook = workbook;
      this.target = target;
      this.cachedName = name;
      this.cachedKey = key;
   }

   PivotQueryCache(com.selnotia.ss.Workbook workbook) {
      this(workbook, null, null, null);
   }

   @Override
   public Mutable copy(com.selnotia.util.CopyInfo copyInfo) {
      return new PivotQueryCache(this, copyInfo);
   }

   @Override
   public void copyFrom(Const source, com.selnotia.util.CopyInfo copyInfo) {
      PivotQueryCache other = (PivotQueryCache)source;
      this.cachedName = other.cachedName;
      this.cachedKey = other.cachedKey;
      this.listeners.copy(other.listeners, copyInfo);
      super.copyFrom(source, copyInfo);
      // The target is resolved after the superclass copy, the same order copyFrom uses for the
      // other references.
      this.target = (com.selnotia.spreadsheet.RowSink)other.target.resolve(copyInfo);
   }

   @Override
   public int compare(Const other, com.selnotia.util.CopyInfo copyInfo) {
      PivotQueryCache o = (PivotQueryCache)other;
      if(this == o) {
         return 0;
      }
      // Returns only 0 or 1, never a negative order; null names or keys count as equal to null.
      return this.query == o.query && java.util.Objects.equals(this.cachedName, o.cachedName)
         && java.util.Objects.equals(this.cachedKey, o.cachedKey) ? 0 : 1;
   }

   protected void setTarget(com.selnotia.spreadsheet.RowSink target) {
      this.target = target;
   }

   SXQuery getQuery() {
      return query;
   }
   SXQuery query;

   void setQuery(SXQuery query) {
      // The cache leaves the old query's listeners first, so only the new query reports rows to
      // it.
      if(this.query != null) {
         this.query.removeRowListener(this);
      }
      this.query = query;
      query.addRowListener(this);
      this.cachedName = null;
      this.cachedKey = null;
   }

   @Override
   public void pushHeaders(com.selnotia.spreadsheet.RowSink sink) throws com.selnotia.util.XlsException {
      // Needs a query set and the sink to be this cache's own target; otherwise an AssertionError
      // is thrown.
      if(this.getQuery() == null) {
         throw new AssertionError();
      } else if(this.target != sink) {
         throw new AssertionError();
      } else {
         this.loader.refreshQuery(this.listeners);
      }
   }

   @Override
   public void refresh() {
      this.getQuery();
   }

   @Override
   public void load(com.selnotia.data.CredentialsMethod row) {
      this.loader.pushRows(row, this.target);
   }

   @Override
   public void flushHeaders() {
      this.loader.pushHeaders(this.target);
   }

   private static class QueryLoader {
      private final com.selnotia.util.TextBuffer lock = new com.selnotia.util.TextBuffer();
      private final PivotQueryCache owner;
      private boolean refreshing;
      /**
       * True from construction and cleared only by pushRows, so flushHeaders sends headers on each
       * call until the first row arrives.
       */
      private boolean firstLoad;
      /**
       * Column count from the last buildFields call; it bounds the columns read from each row.
       */
      private int fieldCount;

      void refreshQuery(com.selnotia.util.ListenerRegistration listeners) throws com.selnotia.util.XlsException {
         // refreshing is true only while the query refresh runs, so a pushHeaders call made during
         // it reports that state to the sink. A failed refresh is thrown on, and the flag is always
         // reset afterwards.
         this.refreshing = true;

         try {
            this.getQuery().refresh();
         } catch(Exception ex) {
            throw new com.selnotia.util.XlsException(ex);
         } finally {
            this.refreshing = false;
         }
      }

      void pushRows(com.selnotia.data.CredentialsMethod row, com.selnotia.spreadsheet.RowSink sink) {
         // Headers are built from the first row's metadata before that row is written.
         if(this.firstLoad) {
            this.firstLoad = false;
            sink.setHeaders(this.buildFields(row.getMetaData()), null);
         }

         sink.beginRow();

         try {
            for(int column = 0; column < this.fieldCount; ++column) {
               com.selnotia.data.CellValue value = row.getValue(column);
               // Types are checked in order string, number, date, boolean, null; a date is passed
               // as its number, and a value of none of these kinds leaves its column unset.
               if(value.isString()) {
                  // One buffer is reused for every string, so the sink receives the same buffer
                  // object each time.
                  sink.setText(column, this.lock.setString(value.getString()));
               } else if(value.isNumber()) {
                  sink.setNumber(column, value.getNumber());
               } else if(value.isDate()) {
                  sink.setDate(column, value.getNumber());
               } else if(value.isBoolean()) {
                  sink.setBoolean(column, value.getBoolean());
               } else if(value.isNull()) {
                  sink.setNull(column);
               }
            }
         } catch (com.selnotia.util.XlsException ex) {
            ex.printStackTrace();
         }

      }

      void pushHeaders(com.selnotia.spreadsheet.RowSink sink) {
         if(this.firstLoad) {
            com.selnotia.util.TextBuffer[] fields;

            try {
               fields = this.buildFields(this.getQuery().getMetaData());
            } catch (Exception ex) {
               ex.printStackTrace();
               fields = new com.selnotia.util.TextBuffer[0];
            }

            sink.setHeaders(fields, null);
         }

         // The refreshing flag is passed to the sink on every call, whether or not headers were
         // sent.
         sink.setRefreshing(this.isRefreshing());
      }

      private SXQuery getQuery() {
          return this.owner.getQuery();
      }

      private boolean isRefreshing() {
         try {
            return this.refreshing;
         } catch (Exception ex) {
             ex.printStackTrace();
             return false;
         }
      }

      private com.selnotia.util.TextBuffer[] buildFields(com.selnotia.data.RowMetaData metaData) {
         this.fieldCount = metaData.getColumnCount();
         com.selnotia.util.TextBuffer[] fields = new com.selnotia.util.TextBuffer[this.fieldCount];

         for(int i = 0; i < this.fieldCount; ++i) {
            fields[i] = new com.selnotia.util.TextBuffer(metaData.getColumnName(i));
         }

         return fields;
      }

      QueryLoader(PivotQueryCache owner) {
         this.firstLoad = true;
         this.owner = owner;
      }
   }
}
