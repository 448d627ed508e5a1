package com.selnotia.format;

public class BorderFormatDefs {
}
