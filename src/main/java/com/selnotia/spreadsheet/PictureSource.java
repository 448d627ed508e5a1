package com.selnotia.spreadsheet;

import com.selnotia.PictureImage;

/**
 * A shape that shows a picture: the picture's bytes with their format.
 */
public interface PictureSource {

	PictureImage getImageData();
}
