package com.selnotia.util;

public class RichEditFormat
{
}
