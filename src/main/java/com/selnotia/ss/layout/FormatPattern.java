package com.selnotia.ss.layout;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;

/**
 * Item lists of a cache field. The items are read from the owning field, or from the pivot
 * cache's field when one is given; subclasses keep their own primary and secondary lists.
 */
public abstract class FormatPattern
{
    private CacheField owner;
    private CacheField pivotCache;


    protected FormatPattern(CacheField owner, CacheField pivotCache)
    {
        this.owner = owner;
        this.pivotCache = pivotCache;
    }


    public void copyFields(Const src, CopyInfo copyinfo)
    {
        FormatPattern source = (FormatPattern)src;
        this.owner = source.owner;
        this.pivotCache = source.pivotCache;
    }


    /**
     * True when the items come from the owning field, that is when no pivot cache field is set.
     */
    protected boolean usesFirstSource()
    {
        return pivotCache == null;
    }


    protected CacheField getFirstSource()
    {
        return owner;
    }


    protected CacheField getSecondSource()
    {
        return pivotCache;
    }


    public abstract void add(CacheItem item);


    protected abstract void insertPrimary(CacheItem datum, int index);


    protected abstract void setPrimaryAt(CacheItem datum, int index);


    protected abstract CacheItem getFirstItem(int index);


    protected abstract CacheItem getSecondItem(int index);


    protected abstract int getItemCount();


    protected abstract CacheItem getPrimaryItem(int index);


    protected abstract CacheItem getSecondaryItem(int index);


    protected abstract int getPrimaryCount();


    protected abstract void sortPrimary();
}
