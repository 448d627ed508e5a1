package com.selnotia.format;

public class PageGraphics {
}
