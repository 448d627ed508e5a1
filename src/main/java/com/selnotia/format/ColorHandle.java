package com.selnotia.format;

public class ColorHandle {
}
