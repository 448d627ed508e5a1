package com.selnotia.style.color;

public class ColorReader
{
}
