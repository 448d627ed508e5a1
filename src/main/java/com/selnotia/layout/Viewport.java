package com.selnotia.layout;

import com.selnotia.border.Rect;

/**
 * The part of the sheet that an edit host shows, in view coordinates.
 */
public class Viewport extends Rect {
}
