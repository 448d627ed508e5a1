package com.selnotia.ss;

public class ColorUtil {
}
