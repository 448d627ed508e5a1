package com.selnotia.chart;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * Layout whose parent is taken from its state.
 * 
 */
public class WrapLayout extends LayoutState
{
    /**
     * Constructor.
     * @param parent The parent chart sheet of this layout
     */
    WrapLayout(ChartSheet parent)
    {
		// Adds no fields of its own; all state lives in the base layout.
		super(parent);
    }
	
	/**
	 * Copy constructor. 
	 * 
	 * @param layout2 The layout to be copied.
     * @param info  The CopyInfo object.
	 */
	protected WrapLayout(WrapLayout layout2, CopyInfo info)
	{
        super(layout2,info);
	}// protected WrapLayout(WrapLayout layout2)

	/**
	 * Creates a deep copy of this object and associates copied objects with 
     * the specified CopyInfo object.
     * 
     * @param info CopyInfo object.
     * 
     * @return deep copy of this object.
	 */
	@Override
    public Mutable createCopy(CopyInfo info) 
    {
		return new WrapLayout(this, info);
	}
	
	/**
	 * Assigns a deep copy of the contents of specified instance to this 
	 *  instance and associates copied objects with the specified CopyInfo object.
	 *  
	 * @param object      the source object to be assigned to this instance.
	 * @param copyInfo    the CopyInfo object used to associate the source 
	 *                     objects and the copied objects.
	 */
    @Override
    public void copyFrom(Const object, CopyInfo copyInfo) 
	{
		// There is no state of its own to copy, so the base assignment is complete.
		super.copyFrom(object, copyInfo);
    }
    
     /**
     * Return the parent Layout holding this layout
     * 
     * @return the parent layout from the state
     */
    @Override
    LayoutState getParentNode()
    {
        return this.getState().parent;
    }
    

} // class WrapLayout
//end of WrapLayout.java
