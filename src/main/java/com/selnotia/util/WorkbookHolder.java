/*
 * A shared const that gives access to the engine context of its workbook.
 */
package com.selnotia.util;

public interface WorkbookHolder extends SharedConst{  
	public EngineContext getBook();
}
