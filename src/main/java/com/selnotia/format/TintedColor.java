package com.selnotia.format;

public class TintedColor {
}
