package com.selnotia.chart;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * Internal class represents a layout that has no range and no slots.
 * 
 */
public class EmptyLayout extends Chart
{	
    /**
     * Constructor.
     *
     * @param state the state of layout
     */
    EmptyLayout(ChartSeriesGroup state)
    {
        super(state);
    }
	
	/**
	 * Copy Constructor. Creates a deep copy of the specified object.
     * 
     * @param layout2 The layout family to be copied. 
     * @param info CopyInfo object.
	 */
	protected EmptyLayout(EmptyLayout layout2, CopyInfo info)
	{
		super(layout2,info);

	}// protected EmptyLayout(EmptyLayout layout2, CopyInfo info)

	/**
	 * Creates a deep copy of the specified object and associates objects 
     * contained by this instance and associates them with the specified CopyInfo object.
     * 
     * @param info CopyInfo object.
     * 
     * @return a copy of this layout family.
	 */
    @Override
	public Mutable createCopy(CopyInfo info) 
    {
		return new EmptyLayout(this,info);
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
		super.copyFrom(object,copyInfo);


	}

	/**
	 * Make sure that this object is with dynamic content
	 */
	@Override
	public void setupDefaults() 
	{
		// A missing content object, or one held while the layout is not loaded, is replaced with a
		// new PagedAxis. Loaded content is kept as is.
		if(body == null||!isTiled())
		{
			body = new PagedAxis(this);
		}
	}

    /**
     * This layout has no range, so the start and end queries below return 0.0 for either axis and
     * give a zero-length span.
     */
    @Override
    public boolean isConfigured()
    {
        return false;
    }
    
    /**
     * With zero slots, callers that loop over slots do nothing for this layout.
     */
    @Override
    public int getCategory()
    {
        return 0;
    }

    @Override
    public short getStyleCode()
    {
        return 2;
    }

    @Override
    public double getUpperBound(boolean primary)
    {
        return 0.0;
    }

    @Override
    public double getLowerBound(boolean primary)
    {
        return 0.0;
    }

    @Override
    public boolean isPlotted()
    {
        return false;
    }

    @Override
    public boolean isAvailable()
    {
        return false;
    }
    
} // class EmptyLayout
//end of EmptyLayout.java
