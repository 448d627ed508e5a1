/*
 * Enum mapping sheet value kinds to int codes; one constant, code 1.
 */
package com.selnotia;

public enum SheetVarType { 
		ignoredError_numberStoredAsText(1)
		;
		SheetVarType(int i){
			this.value=i;
		}
		int value;

}
