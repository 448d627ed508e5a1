package com.selnotia.style;

public class WrapLayout
{
}
