package com.selnotia.formula.ops;

import com.selnotia.formula.FormulaVisitor;
import com.selnotia.formula.PooledItem;
import com.selnotia.formula.RangeToken;
import com.selnotia.util.InitContext;
import com.selnotia.util.Const;

/**
 * Pool whose acquire hands out FuncPoolItem objects through a singly linked free list.
 */
public class FuncPool extends FormulaVisitor
{
	/**
	 * Shared by every instance; each is set at most once, on the first construction that finds it
	 * null.
	 */
	static Class rangeTokenClass = null, arrayBaseOpClass = null, callOpClass= null , scalarTokenClass = null;
	
	/**
	 * Every write stores the same class object, so building many pools leaves these statics
	 * unchanged.
	 */
	public FuncPool()
    {
        try
        {
            if(rangeTokenClass == null)
                rangeTokenClass = RangeToken.class;
            if(arrayBaseOpClass == null)
                arrayBaseOpClass = ArrayBaseOp.class;
            if(callOpClass == null)
                callOpClass = CallOp.class;
            if(scalarTokenClass == null)
                scalarTokenClass = ScalarToken.class;
        }
        catch(Exception exception)
        {
            // Any failure is rethrown as an Error, so callers never see a checked exception from
            // construction.
            throw new NoClassDefFoundError(exception.getLocalizedMessage());
        }
    }	
	
	@Override
	protected void init(Const constants, InitContext context)
	    {
	        super.init(constants, context);
	    }
	
	// Takes the head of the free list, creating a new item when the list is empty.
	@Override
	public PooledItem acquire()
   {    
       // An empty list gets one fresh item, which the following lines take straight back off.
       if (this.freeList == null) {
			this.freeList = new FuncPoolItem(this);
			}

		PooledItem item = this.freeList;
		this.freeList = item.next;
		// Unlinks the item so it holds no reference into the rest of the free list.
		item.next = null;
		
		return item;
   }
	
}
