package com.selnotia.graphics.color;

/**
 * A change applied to a colour: toward white or toward black.
 */
public enum TransformType {
	LIGHTEN, DARKEN
}
