package com.selnotia.drawing;

import com.selnotia.util.WorkbookHolder;

/**
 * Owner of drawing formats: the holder of the workbook that the formats belong to.
 */
public interface Evaluator extends WorkbookHolder {
    OlapSettings getWorkbookModel();
}
