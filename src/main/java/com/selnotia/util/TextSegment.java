package com.selnotia.util;

public class TextSegment
{
}
