package com.selnotia.layout;

/**
 * The style a layout element is drawn with, as it is asked for under a style key.
 */
public class Style {
}
