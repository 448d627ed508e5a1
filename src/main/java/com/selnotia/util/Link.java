package com.selnotia.util;

/**
 * A link that the cells of a range share, such as the shapes bound to them.
 */
public class Link {
}
