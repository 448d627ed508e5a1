/*
 * Keeps cache items in two ItemLists, a primary list and a sparse secondary list, together with
 * auto-scale, visibility and scale settings; subclasses supply the minimum and maximum values. The
 * accessors split in two: getFirstItem, getSecondItem and getItemCount read from whichever source
 * usesFirstSource selects, while getPrimaryItem, getSecondaryItem and getPrimaryCount read this
 * object's own lists. Copying moves the settings and the primary list, then the parent's fields,
 * then the secondary items.
 */
package com.selnotia.ss.layout;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;

public abstract class NumericRange
    extends FormatPattern
{
    /**
     * Receives add() and the insert, replace, sort and truncate calls; the secondary list is made
     * sparse in the constructor.
     */
    private final CacheItem.ItemList primaryList = new CacheItem.ItemList();
    private boolean autoScale;
    private boolean visible;
    private double scale;
    private final CacheItem.ItemList secondaryList = new CacheItem.ItemList();


    /**
     * Both capacities are reserved at construction; auto-scale and visibility start true, and
     * scale keeps the default 0.0 until setScale.
     */
    public NumericRange(CacheField owner, CacheField pivotCache,
        int primaryCapacity, int secondaryCapacity)
    {
        super(owner, pivotCache);
        this.primaryList.ensureCapacity(primaryCapacity);
        this.secondaryList.setSparse();
        this.secondaryList.ensureCapacity(secondaryCapacity);
        this.autoScale = true;
        this.visible = true;
    }


    @Override
    public void copyFields(Const src, CopyInfo copyinfo)
    {
        // Order of copying: own settings and primary list first, then the parent's fields, then
        // the secondary items.
        NumericRange srcRange = (NumericRange)src;
        this.autoScale = srcRange.autoScale;
        this.visible = srcRange.visible;
        this.scale = srcRange.scale;
        this.primaryList.copy(srcRange.primaryList, copyinfo);

        super.copyFields(src, copyinfo);
        this.secondaryList.copyItems(srcRange.secondaryList, copyinfo);
    }


    @Override
    public void add(CacheItem item)
    {
        this.primaryList.add(item);
    }


    @Override
    protected void insertPrimary(CacheItem datum, int index)
    {
        primaryList.insert(index, datum);
    }


    @Override
    protected void setPrimaryAt(CacheItem datum, int index)
    {
        primaryList.replace(datum, index);
    }


    protected void truncatePrimary()
    {
        primaryList.truncate(0);
    }


    @Override
    protected CacheItem getFirstItem(int index)
    {
        // Reads from the source usesFirstSource picks, not from primaryList; getSecondItem and
        // getItemCount make the same choice, so their indices line up.
        CacheItem result;
        if(usesFirstSource())
        {
            result = getFirstSource().primaryAt(index);
        }else
        {
            result = getSecondSource().primaryAt(index);
        }

        return (result);
    }


    @Override
    protected CacheItem getSecondItem(int index)
    {
        CacheItem result;
        if(usesFirstSource())
        {
            result = getFirstSource().secondaryAt(index);
        }else
        {
            result = getSecondSource().secondaryAt(index);
        }

        return (result);
    }


    @Override
    protected int getItemCount()
    {
        int result;
        if(usesFirstSource())
        {
            result = getFirstSource().getSize();
        }else
        {
            result = getSecondSource().getSize();
        }

        return (result);
    }


    @Override
    protected CacheItem getPrimaryItem(int index)
    {
        return primaryList.get(index);
    }

    /**
     * Finds the key's position with indexOf and returns the list's own entry at that position
     * rather than the key; null when indexOf reports a negative index.
     */
    protected CacheItem getItemByKey(CacheItem item)
    {
        int i = this.primaryList.indexOf((Const)item);
        if(i >= 0)
        {
            return getPrimaryItem(i);
        }
        return null;
    }


    @Override
    protected CacheItem getSecondaryItem(int index)
    {
        return secondaryList.get(index);
    }


    @Override
    protected int getPrimaryCount()
    {
        return primaryList.count();
    }


    protected void clearPrimary()
    {
        primaryList.clear();
    }


    /**
     * Only forwards to ensureCapacity on the primary list.
     */
    protected void resizePrimary(int size)
    {
        primaryList.ensureCapacity(size);
    }


    protected void removeSecondary(int index)
    {
        secondaryList.remove(index, false);
    }


    protected void setSecondary(int index, CacheItem item)
    {
        secondaryList.insert(index, item);
    }


    @Override
    protected void sortPrimary()
    {
        primaryList.sort();
    }


    protected void trimSecondary()
    {
        secondaryList.trim();
    }


    public boolean isAutoScale()
    {
        return autoScale;
    }


    public void setAutoScale(boolean maxIsAuto)
    {
        this.autoScale = maxIsAuto;
    }


    public boolean isVisible()
    {
        return visible;
    }


    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }


    public double getScale()
    {
        return (scale);
    }


    public void setScale(double scale)
    {
        this.scale = scale;
    }


    /**
     * Implemented by subclasses; the scale fields here do not use these values.
     */
    protected abstract double getMaxValue();


    protected abstract double getMinValue();


    protected abstract void setMinValue(double value);


    protected abstract void setMaxValue(double value);
}
