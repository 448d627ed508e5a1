package com.selnotia.drawing;

/**
 * An author of threaded comments, as listed in the workbook's person part.
 */
public class Person {
	public String displayName;
	public String id;
	public String userId;
	public String providerId;
}
