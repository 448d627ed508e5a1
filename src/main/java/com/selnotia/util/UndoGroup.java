package com.selnotia.util;

/**
 * Groups the changes of one user action so they can be undone together. The pivot table passes
 * it through when it adds a calculated field; null means the change is not recorded.
 */
public class UndoGroup {
}
