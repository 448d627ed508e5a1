package com.selnotia.format;

public class FontFormatDefs {
}
