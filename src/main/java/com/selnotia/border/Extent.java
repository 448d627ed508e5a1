package com.selnotia.border;

/**
 * Width and height of a measured layout.
 */
public class Extent {

	public int width;

	public int height;
}
