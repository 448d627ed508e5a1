package com.selnotia.spreadsheet;

import com.selnotia.util.WorkbookHolder;

/**
 * The options a text style is made with; they give access to the workbook the style belongs to.
 */
public interface StyleOptions extends WorkbookHolder {
}
