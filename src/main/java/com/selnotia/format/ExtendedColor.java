package com.selnotia.format;

public class ExtendedColor {
}
