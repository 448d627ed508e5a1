package com.selnotia.ss;

/**
 * The two attribute slots of a format record.
 */
public enum AttributeSlot {
	PRIMARY,
	SECONDARY
}
