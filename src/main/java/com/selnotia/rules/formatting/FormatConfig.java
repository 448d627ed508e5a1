package com.selnotia.rules.formatting;

/**
 * The formatting settings of a sheet.
 */
public class FormatConfig
{
}
