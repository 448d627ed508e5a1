package com.selnotia.format;

public class ColorBase {
}
