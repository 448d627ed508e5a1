/*
 * Empty record type that adds nothing to RecordBase.
 */
package com.selnotia.spreadsheet;

public class PlaceholderRecord extends com.selnotia.util.RecordBase {
	
}
