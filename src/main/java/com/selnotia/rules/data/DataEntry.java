package com.selnotia.rules.data;

/**
 * A data entry rule of a sheet.
 */
public class DataEntry
{
}
