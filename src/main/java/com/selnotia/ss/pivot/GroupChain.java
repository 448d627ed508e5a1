package com.selnotia.ss.pivot;

/**
 * A grouping by ranges that is one level of a chain of group fields over the same base, such as
 * years, quarters and months of a date field.
 */
public class GroupChain extends FieldGroup {

    GroupChain(CacheField owner) {
        super(owner);
    }
}
