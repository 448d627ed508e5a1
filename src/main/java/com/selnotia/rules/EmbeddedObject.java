package com.selnotia.rules;

/**
 * An OLE object of a sheet: embedded with its data, or linked to a file.
 */
public class EmbeddedObject {
	public OleLinkType linkType;
	/** The name of the part the data is stored in. */
	public String fileName;
	public byte[] data;
	public String contentType;
	public String relationshipId;
	public String relationshipType;
}
