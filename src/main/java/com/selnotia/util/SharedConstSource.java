/*
 * SharedConstSource is a SharedConst that also supplies its BiData.
 */
package com.selnotia.util;

public interface SharedConstSource extends SharedConst {
	BiData getBiData();
}
