package com.selnotia.util;

public class FormatRunBuffer {
}
