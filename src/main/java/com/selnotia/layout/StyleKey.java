package com.selnotia.layout;

/**
 * Key under which a layout element is asked for its style.
 */
public class StyleKey {
}
