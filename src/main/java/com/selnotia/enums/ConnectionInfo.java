/*
 * Twenty-four constants with no fields, so ordinal() follows the order written here, from Papyrus
 * at 0 to MediumWood at 23.
 */
package com.selnotia.enums;

/**
 * Preset texture of a texture fill.
 */
public enum ConnectionInfo
{
	Papyrus, Canvas, Denim, WovenMat, WaterDroplets, PaperBag, FishFossil, Sand, GreenMarble, WhiteMarble,
	BrownMarble, Granite, Newsprint, RecycledPaper, Parchment, Stationery, BlueTissuePaper, PinkTissuePaper,
	PurpleMesh, Bouquet, Cork, Walnut, Oak, MediumWood
}
