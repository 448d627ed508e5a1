/*
 * A range condition whose only working logic is evaluate. It looks up the row list for its sheet
 * and calls applyToRow on the rows that the flags bits select. The other overrides return fixed
 * values.
 */
package com.selnotia.ss.pivotcache;

public class SharedRangeCondition extends RangeCondition
{

	 private final short sheetIndex;
    private final int flags;

    private final int refIndex;
    private final int targetIndex;

   public SharedRangeCondition(short sheetIndex, int flags, int refIndex, int targetIndex){
      this.sheetIndex = sheetIndex;
      this.flags = flags;
      this.refIndex = refIndex;
      this.targetIndex = targetIndex;
   }

	@Override
	Condition getCondition()
	{
		return null;
	}

	@Override
	boolean matches(RangeCondition filter)
	{
		return false;
	}

   /**
    * A row is changed only when its entry has a value at refIndex; it then gets targetIndex and
    * state 31.
    */
   boolean applyToRow(RowEntry entry){
      boolean result = entry.hasValue(refIndex);
      if(result){
         entry.setTarget(targetIndex);
         entry.setState((short)31);
      }
      return result;
   }

	@Override
	boolean evaluate(SheetRecords rec)
	{
      boolean result=false;

      RowList row = rec.getRows(sheetIndex);
      int cnt=row!=null?row.size():0;
      if(row!=null && cnt>0){
   		// flags 8 alone selects the last row, and flags 0 selects row 0 only when it is the only
   		// row. Otherwise bit 1 selects row 0, bits 2 and 4 take turns for rows 1, 2 and so on, and
   		// the last row needs its own bit together with bit 8.
   		if(flags==8){
   			result|=applyToRow(row.get(cnt-1));
   		}else if(flags==0){
            //if only one row, apply to the first
   			if(cnt==1) result|=applyToRow(row.get(0));
   		}else{
            boolean pending=(flags&1)!=0;
            // m flips each step, so the bit tested alternates between 2 and 4. With flags 11 and
            // three rows: row 0 applies through bit 1, and row 1 applies through bit 2. Row 2
            // needs bit 4, which is clear, so it is skipped.
            for(int i=1,m=0;i<cnt;i++,m=m!=0?0:1){
               if(pending) result|=applyToRow(row.get(i-1));
               pending = (flags&(m!=0?4:2))!=0;
            }
            if(pending&&(flags&8)!=0) //The last item
               result|=applyToRow(row.get(cnt-1));
   		}
      }

		return result;
	}

	@Override
	void reset()
	{
	}

	@Override
	boolean matchRange(SheetRecords rec, int headerRow, int rowCount)
	{
		return false;
	}

	@Override
	protected boolean isApplicable()
	{
		return true;
	}

	@Override
	boolean isVolatile()
	{
		return false;
	}

	@Override
	boolean matchCell(CellContext cex, CellRange.FixedCell fixedCell, int offset)
	{
		return false;
	}


}
