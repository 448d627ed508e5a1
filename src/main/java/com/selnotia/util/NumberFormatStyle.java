package com.selnotia.util;

public class NumberFormatStyle {
}
