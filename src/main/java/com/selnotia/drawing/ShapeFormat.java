package com.selnotia.drawing;

import com.selnotia.util.Keyed;

/**
 * The size, scale, lock and anchor values of a shape format, by flag number.
 */
public interface ShapeFormat extends Keyed {

	int HEIGHT = 0;
	int WIDTH = 1;
	int ORIGINAL_HEIGHT = 2;
	int ORIGINAL_WIDTH = 3;
	int SCALE_HEIGHT = 4;
	int SCALE_WIDTH = 5;
	int LOCK_ASPECT_RATIO = 6;
	int LOCK_TEXT = 7;
	int ANCHOR = 8;
}
