/*
 * Recalculation engine that hands out evaluators from a singly linked free list, creating a fresh
 * pool item only when the list is empty. The constructor fills four static class references once,
 * shared by every instance, and rethrows any failure as NoClassDefFoundError; attach only
 * delegates to the parent.
 */
package com.selnotia.formula.ops;

import com.selnotia.formula.Evaluator;
import com.selnotia.formula.RangeToken;
import com.selnotia.formula.RecalcEngine;
import com.selnotia.spreadsheet.SheetCollection;
import com.selnotia.util.EngineContext;

public class FuncPool extends RecalcEngine
{
	/**
	 * Set lazily by the constructor and null until the first instance is built.
	 */
	static Class rangeTokenClass = null, arrayBaseOpClass = null, callOpClass= null , scalarTokenClass = null;
	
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
            throw new NoClassDefFoundError(exception.getLocalizedMessage());
        }
    }	
	
	@Override
	public void attach(SheetCollection constants, EngineContext context)
	    {
	        super.attach(constants, context);
	    }
	
	// Takes the head of the free list, creating a new item when the list is empty.
	@Override
	public Evaluator acquire()
   {    
       if (this.evaluatorPool == null) {
			this.evaluatorPool = new FuncPoolItem(this);
			}

		Evaluator item = this.evaluatorPool;
		// Advances the list head and clears the taken item's link, so the item no longer points
		// into the pool.
		this.evaluatorPool = item.next;
		item.next = null;
		
		return item;
   }
	
}
