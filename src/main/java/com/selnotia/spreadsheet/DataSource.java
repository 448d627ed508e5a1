package com.selnotia.spreadsheet;

/**
 * The source that fills a pivot cache: a reference to a range of a sheet, or a query cache.
 */
public interface DataSource {
}
