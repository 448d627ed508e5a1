package com.selnotia.ss;

/**
 * Key under which a sheet engine is asked for a renderer.
 */
public class StyleKey {
}
