/*
 * Names three change modes; ConnectionInfo starts with insertDelete.
 */
package com.selnotia.l.querytable;

public enum ChangeMode {
    insertDelete,
    insertClear,
    overwriteClear}
