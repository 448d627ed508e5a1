package com.selnotia.rules.formatting;

/**
 * A formatting entry of a sheet.
 */
public class FormatEntry
{
}
