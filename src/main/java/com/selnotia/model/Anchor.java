package com.selnotia.model;

/**
 * A place that an object of the model is anchored to.
 */
public interface Anchor
{
}
