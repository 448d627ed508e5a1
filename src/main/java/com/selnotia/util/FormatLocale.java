package com.selnotia.util;

public class FormatLocale {
}
