package com.selnotia.ss.pivot;

import java.util.ArrayList;

/**
 * A hierarchy of an OLAP pivot cache (the cacheHierarchy element), with the cache fields it uses.
 */
public class CacheHierarchy {
    public String uniqueName;
    public String caption;
    public boolean measure;
    public boolean attribute;
    public boolean time;
    public boolean keyAttribute;
    public String defaultMemberUniqueName;
    public String allUniqueName;
    public String dimensionUniqueName;
    public String displayFolder;
    public String measureGroup;
    public int count;
    public int memberValueDatatype;
    /**
     * Null when the attribute is absent.
     */
    public Boolean unbalanced;
    public boolean hidden;
    public boolean oneField;
    /**
     * The last number of the binary hierarchy record.
     */
    public short recordId;
    /**
     * The indexes of the cache fields of the hierarchy (fieldsUsage), or null.
     */
    public ArrayList<Integer> fieldUsages;
}
