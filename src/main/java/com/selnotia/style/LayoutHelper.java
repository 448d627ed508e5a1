package com.selnotia.style;

public class LayoutHelper
{
}
