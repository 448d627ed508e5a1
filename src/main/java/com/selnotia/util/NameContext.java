package com.selnotia.util;

/**
 * The context a workbook gives for reading and writing the formulas of names.
 */
public class NameContext {
}
