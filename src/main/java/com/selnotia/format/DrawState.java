package com.selnotia.format;

/**
 * The state of a paint of a drawing surface, which the surface kind makes.
 */
public class DrawState {
}
