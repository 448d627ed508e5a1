package com.selnotia.ss.pivot;

/**
 * A discrete grouping: the items of the base field are put into named groups.
 */
public class ItemGrouping extends FieldGroup {

    ItemGrouping(CacheField owner) {
        super(owner);
    }
}
