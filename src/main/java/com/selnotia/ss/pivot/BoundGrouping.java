package com.selnotia.ss.pivot;

/**
 * A grouping of the values of the base field into ranges between a start and an end.
 */
public class BoundGrouping extends FieldGroup {

    BoundGrouping(CacheField owner) {
        super(owner);
    }
}
