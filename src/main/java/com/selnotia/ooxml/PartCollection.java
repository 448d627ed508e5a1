package com.selnotia.ooxml;

/**
 * The parts of a workbook package that the workbook keeps, made when first asked for and dropped
 * with the workbook's caches.
 */
public class PartCollection {

	public PartCollection() {
	}
}
