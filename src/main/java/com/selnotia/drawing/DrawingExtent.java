package com.selnotia.drawing;

/**
 * Size of a drawing object in EMUs (12700 per point, 9525 per pixel).
 */
public class DrawingExtent {

	public int widthEmu;

	public int heightEmu;

	public DrawingExtent(int widthEmu, int heightEmu) {
		this.widthEmu = widthEmu;
		this.heightEmu = heightEmu;
	}
}
