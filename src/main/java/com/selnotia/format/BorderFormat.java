package com.selnotia.format;

public class BorderFormat {
}
