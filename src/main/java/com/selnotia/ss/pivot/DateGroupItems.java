/*
 * Builds the item list for a date grouping of a pivot field and maps each record value onto one of
 * those items. rebuildItems fills allItems with a start label, then the unit items for the current
 * group type, then an end label, and reuses cached unit lists unless forced. rebuild then chains
 * the owner field into the parent grouping's next and overlay links and assigns every calc entry
 * to an item through findItem. When a source field is given, the threshold, active and
 * ignore-empty settings come from that field's packed range group, as do the lower and upper
 * bounds.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.layout.ColumnFormula;
import com.selnotia.util.CellValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;

public class DateGroupItems extends ValueFilter
  {
    protected static final int[] bitMasks = new int[] {1, 2, 4, 8, 16, 32, 64};

    private static final int[] bitIndex = new int[]{
      0,1,2,0,3,0,0,0,4,0,0,0,0,0,0,0,
      5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      6,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      7};

    private static final int[] unitSizes = new int[]{0, 62, 62, 26,368,14, 6, 2};
    /**
     * Indexed by the month decoded from a date key. findItem adds the day to it to pick a day item
     * when the threshold is at most one.
     */
    private static final int[] monthOffsets = new int[] {0,0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};

    /**
     * minRange holds the lower bound decoded in rebuild, and findItem and createPoint read it.
     * maxRange is scratch space for the key being looked up.
     */
    private transient DateTimeValue minRange = new DateTimeValue ();
    private transient DateTimeValue maxRange = new DateTimeValue ();
    private transient CellValue tempValue = new CellValue ((byte)1, 0.);
    private boolean rebuilding = false;
    /**
     * Set when a day grouping could not be built because workbook format 14 is not a date format;
     * flush checks it.
     */
    private boolean rebuildPending = false;
    /**
     * Order of items: index 0 is the start label, then one item per unit, and the end label comes
     * last. The +1 offsets in findItem and createPoint skip the start label.
     */
    private final com.selnotia.util.MutableArray allItems = new MutableArray (com.selnotia.ss.pivot.CellValue.class);
    /**
     * Cached unit items per group kind. When a rebuild is not forced, markUsed reuses them, so the
     * same item objects keep their places.
     */
    private final com.selnotia.util.MutableArray
      minuteItems = new MutableArray (com.selnotia.ss.pivot.CellValue.class),
      hourItems = new MutableArray (com.selnotia.ss.pivot.CellValue.class),
      dayItems = new MutableArray (com.selnotia.ss.pivot.CellValue.class),
      monthItems = new MutableArray (com.selnotia.ss.pivot.CellValue.class),
      quarterItems = new MutableArray (com.selnotia.ss.pivot.CellValue.class);
    private int groupType;
    /**
     * Packed range group of the source field. It is null for a root grouping, and then the shared
     * settings fall back to the superclass.
     */
    private final PackedRangeCell groupParent;

    public DateGroupItems (FieldValue owner, FieldValue source, int groupCount, int itemCount)
      {
        super (owner, source, groupCount, itemCount);
        getPrimary ().setGrouped (true);
        if (source != null)
          {
            groupParent = (PackedRangeCell)source.getGroup ();
            getPrimary ().setDerived (true);
          }
        else
          groupParent = null;

      }
    @Override
    public Mutable copy (CopyInfo info)
      {
        return new DateGroupItems ((FieldValue)getPrimary ().getCopy (info),
                                  (FieldValue)getSecondary ().getCopy (info),
                                  getSize (), getPrimary ().getContext ().getCalcCount ());
      }
    @Override
    public void copyFrom (Const source, CopyInfo info)
      {
        groupType = ((DateGroupItems)source).groupType;
        super.copyFrom (source, info);
      }
    protected int getGroupType ()
      {
        return groupType;
      }
    protected void setGroupType (int value)
      {
        groupType = value;
      }
    @Override
    protected com.selnotia.ss.pivot.CellValue createPoint (CellValue value, com.selnotia.util.FormatEnv ec1)
      {
        // The value's number is truncated to a short and used as a unit index. Types 1 to 3 add
        // one to skip the start label, and 5 and 6 use it as is. Type 7 subtracts the lower
        // bound's year, so a value one year past that year lands on item 2. Other types decode the
        // full date key through findItem.
        short n = (short)(int)value.number;
        
        switch (groupType)
          {
            case 1 :
            case 2 :
            case 3 : return getPointAhead (n+1);
            case 5 :
            case 6 : return getPointAhead (n);
            case 7 : return getPointAhead (n+1-minRange.year);
            default : return findItem (ColumnFormula.toDateBits (ec1, value.number),
                                       value.number, false);
          }
      }
    @Override
    public double getThreshold ()
      {
        // With a parent group the setting lives on the parent, so every grouping derived from the
        // same source reads and writes one shared value. The active and ignore-empty accessors
        // below follow the same rule.
        if (groupParent != null)
          return groupParent.getThreshold ();
        else
          return super.getThreshold ();
      }
    @Override
    public void setThreshold (double value)
      {
        if (groupParent != null)
          groupParent.setThreshold (value);
        else
          super.setThreshold (value);
      }
    @Override
    public boolean isActive ()
      {
        if (groupParent != null)
          return groupParent.isActive ();
        else
          return super.isActive ();
      }
    @Override
    public void setActive (boolean value)
      {
        if (groupParent != null)
          groupParent.setActive (value);
        else
          super.setActive (value);
      }
    @Override
    public boolean isIgnoreEmpty ()
      {
        if (groupParent != null)
          return groupParent.isIgnoreEmpty ();
        else
          return super.isIgnoreEmpty ();
      }
    @Override
    public void setIgnoreEmpty (boolean value)
      {
        if (groupParent != null)
          groupParent.setIgnoreEmpty (value);
        else
          super.setIgnoreEmpty (value);
      }
    @Override
    public double getLower ()
      {
        return groupParent.getLower ();
      }
    public long getMinSerial ()
      {
        return groupParent.getStartBits ();
      }
    @Override
    public void setLower (double value)
      {
      }
    public void setStartDate (int year, int month, int day, int hour, int minute, int second)
      {
      }
    @Override
    public double getUpper ()
      {
        return groupParent.getUpper ();
      }
    public long getMaxSerial ()
      {
        return groupParent.getEndBits ();
      }
    @Override
    public void setUpper (double value)
      {
      }
    public void setEndDate (int year, int month, int day, int hour, int minute, int second)
      {
      }
    @Override
    protected void applyValue (boolean force)
      throws com.selnotia.util.NoValueException
      {
      }
    @Override
    protected void update (boolean force)
      throws com.selnotia.util.NoValueException
      {
        // Items are rebuilt before commit so the committed field sees the new list. A
        // NoValueException from rebuildItems skips the commit.
        rebuildItems (force);
        // The flag stops rebuild, when it is reached through commit, from rebuilding a
        // second time.
        rebuilding = true;
        getPrimary ().commit ();
        rebuilding = false;
      }
    /**
     * Reads the old bounds and serials first. Each new item is then flagged as changed when the
     * rebuild is forced or the item falls outside the old range. Next the bounds are checked, and
     * the start label, the unit items and the end label are added in that order.
     */
    private void rebuildItems (boolean force)
      throws com.selnotia.util.NoValueException
      {
        com.selnotia.util.EngineContext ec1;
        com.selnotia.util.LocaleInfo li1;
        com.selnotia.util.NumberFormatCode fc;
        com.selnotia.util.TextRunBuilder tb1;
        com.selnotia.util.TextRunBuilder tb2;
        double oldBaseDate, newBaseDate;
        double oldEndDate, newEndDate;
        long oldStartSerial, newStartSerial;
        long oldEndSerial, newEndSerial;
        double baseDate, endDate;

        ec1 = getPrimary ().getContext ().getNumberFormat ();
        li1 = ec1.getProfile ();
        fc = new com.selnotia.util.NumberFormatCode ();
        tb1 = new TextRunBuilder ();
        tb2 = new TextRunBuilder ();

        oldBaseDate = getLower ();
        oldEndDate = getUpper ();
        oldStartSerial = getMinSerial ();
        oldEndSerial = getMaxSerial ();
        
        baseDate = Double.MAX_VALUE;
        endDate = Double.MIN_VALUE;
        allItems.clear ();
        
        // Values are scanned only when a bound is taken from the data; the scan starts from the
        // extremes so the first value read replaces them.
        if (isActive () || isIgnoreEmpty ())
          for (int i = 0, n = getPrimary ().getValueCount (); i < n; i++)
            {
              double v = getPrimary ().peekItem (i).getValue ();
              if (v < baseDate)
                baseDate = v;
              if (v > endDate)
                endDate = v;
            }
        if (isActive ())
          setLower (Math.floor (baseDate));
        if (isIgnoreEmpty ())
          setUpper (Math.floor (endDate+1));

        // An inverted range ungroups the field through detach before failing, so the field is not
        // left half built.
        if (getLower () > getUpper ())
          {
            detach ();
            throw new com.selnotia.util.NoValueException ("EndingLessThanStart");
          }
        
        if (force)
          clearValues ();
        else
          refresh ();

        newBaseDate = getLower ();
        newEndDate = getUpper ();
        newStartSerial = getMinSerial ();
        newEndSerial = getMaxSerial ();

        tempValue.setNumber (newBaseDate);
        fc.parse (ec1, new com.selnotia.util.TextBuffer (li1.getFormatString ((short)16)),
                  null, li1);
        fc.renderTo (ec1, tempValue, tb1);
        // The flag is true when forced or when the start serial moved.
        allItems.add (getPrimary ().putTextItem (tb1,
                        force || oldStartSerial != newStartSerial));
          
        if (groupType == 7)
          {
            int k1, k2, kOld1, kOld2;
            
            // Bits 48 and up of a packed serial hold the year. One item is added per year from
            // start to end, and only years outside the old span are flagged as changed.
            k2 = (int)((newEndSerial >> 48) & 0xFFFF);
            k1 = (int)((newStartSerial >> 48) & 0xFFFF);
            kOld2 = (int)((oldEndSerial >> 48) & 0xFFFF);
            kOld1 = (int)((oldStartSerial >> 48) & 0xFFFF);
            for (int y = k1; y <= k2; y++)
              {
                tb1.clear ();
                tb1.appendNumber (y);
                allItems.add (getPrimary ().putTextItem (tb1, 
                  force || (y < kOld1) || (y > kOld2)));
              }
          }
        else if (groupType == 4 && getThreshold () > 1)
          {
            NumberFormatCode fc2;
            
            fc2 = getPrimary ().getContext ().getWorkbook ().getFormat (14);
            if (fc2.isDate ())
              {
                // A start that moved by a distance that is not a multiple of the bucket width
                // shifts every old bucket boundary, so the whole list is treated as forced. For
                // example, width 7 and a start moving from 100 to 103 give 3 % 7, which is not
                // zero.
                if (!force && (((int)newBaseDate - (int)oldBaseDate) % getThreshold () != 0))
                  {
                    force = true;
                    clearLimits ();
                  }
                // The count covers the buckets plus the start and end labels. Start 100, end 120
                // and width 7 give (120 + 6 - 100) / 7 + 2 = 5 after truncation: buckets at 100,
                // 107 and 114, plus two labels.
                int n = (int)((newEndDate + (getThreshold () - 1) - newBaseDate) / getThreshold () + 2);
                // Above 524287 buckets the grouping is cleared and no items are built.
                if (n > 524287)
                  {
                    detach ();
                    throw new com.selnotia.util.NoValueException ("TooManyItems");
                  }
                setLimitCount (n);
                for (int k = (int)newBaseDate, kOld1 = (int)oldBaseDate, 
                           kOld2 = (int)oldEndDate; k <= newEndDate; k = (int)(k + getThreshold ()))
                  {
                    tempValue.number = k;
                    fc2.renderTo (ec1, tempValue, tb1);
                    tb1.appendText ("Hours%1");
                    // Each label runs from k to k plus width minus one, clamped to the end date,
                    // so with end 118 the bucket at 114 ends at 118 instead of 120.
                    tempValue.number = k+(getThreshold () -1);
                    if (tempValue.number > newEndDate)
                      tempValue.number = (int)newEndDate;
                    fc2.renderTo (ec1, tempValue, tb2);
                    tb1.appendRuns (tb2);
                    allItems.add (getPrimary ().putTextItem (tb1, 
                      force || ((k < kOld1) || (k > kOld2))));
                  }
              }
            else
              {
                onReset ();
                // When format 14 is not a date format, grouping is reset and left pending.
                // flush retries it through rebuild.
                rebuildPending = true;
              }
          }
        else
          {
            tempValue.setNumber (0);
            switch (groupType)
              {
               case 1 : 
               case 2 :
                 // Cached items are reused unless the rebuild is forced or the list is still
                 // empty. Types 1 and 2 share this 60-item list.
                 if (force || minuteItems.isEmpty ())
                   {
                     minuteItems.clear ();
                     for (int m = 0; m < 60; m++)
                       {
                         tb1.append (li1.timeSeparator);
                         tb1.appendDecimalFixed (m, 2);
                         addItem (tb1, minuteItems);
                       }
                   }
                 else
                   markUsed (minuteItems);
                 break;
               case 3 :
                  fc.parse (ec1, new com.selnotia.util.TextBuffer (li1.getFormatString ((short)12)),
                            null, li1);
                  tempValue.number = 0.;
                  // Hour labels are rendered from 0 and step by 1/24 of a day, which gives 24
                  // items.
                  if (force || hourItems.isEmpty ())
                    {
                      hourItems.clear ();
                      for (int m = 0; m < 24; m++)
                        {
                          fc.renderTo (ec1, tempValue, tb1);
                          addItem (tb1, hourItems);
                          tempValue.number += 1./24.;
                        }
                    }
                  else
                    markUsed (hourItems);
                  break;
               case 4 :
                  // Day labels render 366 consecutive serials, starting at this fixed serial and
                  // stepping by 1.
                  tempValue.setNumber (35065);
                  fc.parse (ec1, new com.selnotia.util.TextBuffer (li1.getFormatString ((short)13)),
                            null, li1);
                  if (force || dayItems.isEmpty ())
                    {
                      dayItems.clear ();
                      for (int m = 0; m < 366; m++)
                        {
                          fc.renderTo (ec1, tempValue, tb1);
                          addItem (tb1, dayItems);
                          tempValue.number += 1.;
                        }
                    }
                  else
                    markUsed (dayItems);
                  break;
               case 5 :
                  if (force || monthItems.isEmpty ())
                    {
                      monthItems.clear ();
                      for (int m = 1; m <= 12; m++)
                        {
                          // Months 1 to 12 are added in order, so month m lands at allItems index
                          // m, just after the start label.
                          tb1.appendText (li1.shortMonthName ((short) m));
                          addItem (tb1, monthItems);
                        }
                    }
                  else
                    markUsed (monthItems);
                  break;
               case 6 :
                  if (force || quarterItems.isEmpty ())
                    {
                      quarterItems.clear ();
                      // findItem maps month m to index (m + 2) / 3, so months 1 to 3 give 1 and
                      // month 12 gives 4.
                      tb1.assignText ("Qtr1");
                      addItem (tb1, quarterItems);
                      tb1.assignText ("Qtr2");
                      addItem (tb1, quarterItems);
                      tb1.assignText ("Qtr3");
                      addItem (tb1, quarterItems);
                      tb1.assignText ("Qtr4");
                      addItem (tb1, quarterItems);
                    }
                  else
                    markUsed (quarterItems);
               break;
            }
          }

        tempValue.setNumber (newEndDate);
        fc.parse (ec1, new com.selnotia.util.TextBuffer (li1.getFormatString ((short)17)),
                  null, li1);
        fc.renderTo (ec1, tempValue, tb1);
        // The end label is flagged as changed when forced or when the end serial moved.
        allItems.add (getPrimary ().putTextItem (tb1,
                    force || oldEndSerial != newEndSerial));
        if (force)
          getPrimary ().incrementDepth ();
        else
          clearLimits ();
       }
    private void addItem (TextBuffer content, com.selnotia.util.MutableArray list)
      {
        com.selnotia.ss.pivot.CellValue item = getPrimary ().putTextItem (content, true);
        allItems.add (item);
        list.add (item);
      }
    /**
     * Reused items get their used flag set and are appended in cached order, which keeps
     * findItem's index arithmetic valid.
     */
    private void markUsed (com.selnotia.util.MutableArray list)
      {
        int n = list.size ();

        for (int i = 0; i < n; i++)
          {
            com.selnotia.ss.pivot.CellValue item = (com.selnotia.ss.pivot.CellValue)list.get (i);
            item.setUsedIndexFlag ();
            allItems.add (item);
          }
      }
    @Override
    protected void flush ()
      {
        if (rebuildPending)
          rebuild ();
      }
    @Override
    protected void rebuild ()
      {
        FieldValue owner;
        int n;
        
        // A rebuild error leaves the field ungrouped, so records are not mapped below.
        if (!rebuilding)
          try
            {
              rebuildItems (false);
            }
          catch (com.selnotia.util.XlsException xe)
            {
              return;
            }
        owner = getPrimary ();
        // On first link the owner is chained after the parent group. If the parent has no next
        // node yet, the owner becomes that node and the secondary field becomes its previous node.
        // Otherwise the owner is appended after the current overlay. In either case the secondary
        // field's group then records the owner as its overlay.
        if (!owner.isLinkedFlag ())
          {
            if (getPrev () == null)
              if (groupParent.getNext () == null)
                {
                  groupParent.setNext (owner);
                  setPrev (getSecondary ());
                }
              else
                {
                  setPrev (groupParent.getOverlay ());
                  groupParent.getOverlay ().getGroup ().setNext (owner);
                }
           getSecondary ().getGroup ().setOverlay (owner);
          }

        // minRange must be decoded from the lower bound before mapping, because findItem reads its
        // serial and year.
        minRange.decodeSerialTimeDefault (getLower (), 0);

        // Each calc entry is remapped. Formula values keep their item, and the others are looked
        // up by serial key with adjust set. Dates before the lower bound go to the start label,
        // and dates after the upper bound go to the end label.
        n = owner.getContext ().getCalcCount ();
        hideValue (n);
        for (int i = 0; i < n; i++)
          {
            com.selnotia.ss.pivot.CellValue item = getPointBack (i);
            if (item instanceof FormulaValue)
              putValue (i, item);
            else
              {
                ColumnFormula v = (ColumnFormula)item;
                putValue (i, findItem (v.getSerial (), v.getNumber (), true));
              }
          }
       }

    private com.selnotia.ss.pivot.CellValue getItem (int i)
      {
        return (com.selnotia.ss.pivot.CellValue)allItems.get (i);
      }

    // Decodes the packed date key and returns the group item it falls into.
    private com.selnotia.ss.pivot.CellValue findItem (long key, double date, boolean adjust)
      {
        if (adjust)
          {
            if (Math.floor (date) < Math.floor (getLower ()))
              return getItem (0);
            else if (Math.floor (date) > Math.floor (getUpper ()))
              return getItem (getSize ()-1);
          }
        // The key packs one field per byte from the low end: second, minute, hour, day and month.
        // The year sits in bits 48 to 62.
        maxRange.second = (short)(key & 255);
        maxRange.minute = (short)((key & 0xff00) >> 8);
        maxRange.hour = (short)((key & 0xff0000) >> 16);
        maxRange.day = (short)((key & 0xff000000L) >> 24);
        maxRange.month = (short)((key & 0xff00000000L) >> 32);
        maxRange.year = (short)((key & 0x7fff000000000000L) >> 48);
        maxRange.serial = date;
        switch (groupType)
          {
            case 1 : return getItem (maxRange.second+1);
            case 2 : return getItem (maxRange.minute+1);
            case 3 : return getItem (maxRange.hour+1);
            case 4 : 
              if (getThreshold () <= 1)
                return getItem (maxRange.day+monthOffsets [maxRange.month]);
              else
                return getItem ((int)((Math.floor (maxRange.serial)-
                                      Math.floor (minRange.serial))/getThreshold ())+1);
            case 5 : return getItem (maxRange.month);
            case 6 : return getItem ((maxRange.month+2)/3);
            case 7 : return getItem (maxRange.year+1-minRange.year);
            default: return null;
          }
       }

    @Override
    protected void detach ()
      {
        FieldValue owner;
        WorkbookSheet cache;
        FieldValue next;
        
        // A root grouping detaches its own field; a derived one detaches the secondary field.
        // Every field chained through the group's next links is removed from the cache. Then the
        // field's grouped and linked flags are cleared and its group is dropped.
        if (isRoot ())
          owner = getPrimary ();
        else
          owner = getSecondary ();
        cache = owner.getContext ();
        owner.incrementDepth ();
        next = owner.getGroup ().getNext ();
        while (next != null)
          {
            cache.removeValue (next);
            next = next.getGroup ().getNext ();
          }
        owner.setGrouped (false);
        owner.setLinked (false);
        owner.setGroup ((SeriesBase)null);
      }
  }
