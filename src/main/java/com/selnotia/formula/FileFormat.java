/*
 * Numeric format codes that select BiffStream layouts; fromCode returns XLSX for unmatched codes.
 */
package com.selnotia.formula;

enum FileFormat {
	XLT(2), XLSX(3), XLS(5), XML(11);
	
	public int code;
	
	FileFormat(int code) {
		this.code = code;
	}
	
	public static FileFormat fromCode(int code) {
		for (FileFormat type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return XLSX;
	}
}
