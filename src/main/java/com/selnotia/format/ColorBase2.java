package com.selnotia.format;

public class ColorBase2 {
}
