package com.selnotia.model;

import com.selnotia.util.Owner;

/**
 * Font of a drawing text: face name and size in points.
 */
public class Font {

	private final Owner owner;

	private String name;

	private short size;

	public Font(Owner owner) {
		this.owner = owner;
	}

	public Owner getOwner() {
		return owner;
	}

	public void copyFrom(Font font) {
		if (font == null)
			return;
		this.name = font.name;
		this.size = font.size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public short getSize() {
		return size;
	}

	public void setSize(short size) {
		this.size = size;
	}
}
