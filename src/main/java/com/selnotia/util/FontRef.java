package com.selnotia.util;

public class FontRef {
}
