package com.selnotia.border;

/**
 * The border that a surface draws frames with; a painter takes it with getBorder and puts it back
 * with setBorder.
 */
public abstract class AbstractBorder
{
}
