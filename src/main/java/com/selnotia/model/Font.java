package com.selnotia.model;

import com.selnotia.util.EngineContext;

/**
 * Font of a drawing text: face name and size in points.
 */
public class Font {

	private final EngineContext owner;

	private String name;

	private short size;

	public Font(EngineContext owner) {
		this.owner = owner;
	}

	public EngineContext getOwner() {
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
