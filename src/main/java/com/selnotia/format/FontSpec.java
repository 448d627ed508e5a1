package com.selnotia.format;

public class FontSpec {
}
