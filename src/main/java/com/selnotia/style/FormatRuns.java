package com.selnotia.style;

public class FormatRuns
{
}
