package com.selnotia.drawing;

/**
 * The store of the drawing records of a sheet as they were read.
 */
public class DrawingStore
{
}
