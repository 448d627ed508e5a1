/*
 * Holds eight public boolean flags as plain fields with no accessors or checks; callers read and
 * set them directly.
 */
package com.selnotia.ss.pivot;

/**
 * All flags start permissive: visible, enabled, sortable and not hidden.
 */
class PivotFlags {

    public boolean                       visible        = true;

    public boolean                       enabled        = true;

    public boolean                       sortable       = true;

    public boolean                       hidden         = false;

    /**
     * This flag and the three below have no initializer, so they start false by Java default.
     */
    public boolean                       enableDrilldown;

    public boolean                       enableFieldDialog;

    public boolean                       printDrill;

    public boolean                       sxCustomList;

}
