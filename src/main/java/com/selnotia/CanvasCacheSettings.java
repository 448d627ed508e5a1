package com.selnotia;

import com.selnotia.format.CacheSettings;

/**
 * The settings that a sheet canvas paints with.
 */
public class CanvasCacheSettings extends CacheSettings
{
}
