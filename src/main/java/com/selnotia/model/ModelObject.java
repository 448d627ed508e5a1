package com.selnotia.model;

/**
 * An object of the document model.
 */
public interface ModelObject
{
}
