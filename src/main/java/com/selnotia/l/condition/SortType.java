/*
 * Names the four sort placements a rule can carry in its type field.
 */
package com.selnotia.l.condition;

public enum SortType {
    Ascending,
    Descending,
    OnTop,
    OnBottom
}
