package com.selnotia.drawing;

import com.selnotia.style.StrategyRegistry;
import com.selnotia.util.WorkbookHolder;

/**
 * Owner of drawing formats: the holder of the workbook that the formats belong to, which also
 * gives them the palette their indexed colours are read from.
 */
public interface Evaluator extends WorkbookHolder, StrategyRegistry {
    OlapSettings getWorkbookModel();
}
