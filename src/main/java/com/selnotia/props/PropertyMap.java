package com.selnotia.props;

/**
 * Properties kept by name.
 */
public class PropertyMap
{
}
