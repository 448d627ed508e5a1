package com.selnotia.format;

public class FontFormat {
}
