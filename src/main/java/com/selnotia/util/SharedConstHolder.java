/*
 * SharedConstHolder is a SharedConst that also exposes its FormatEnv root.
 */
package com.selnotia.util;

public interface SharedConstHolder extends SharedConst {
	public FormatEnv getRoot();
}
