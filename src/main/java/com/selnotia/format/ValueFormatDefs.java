package com.selnotia.format;

public class ValueFormatDefs {
}
