package com.selnotia.format;

public class ColorFormat {
}
