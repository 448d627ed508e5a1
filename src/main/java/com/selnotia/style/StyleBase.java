package com.selnotia.style;

public class StyleBase
{
}
