package com.selnotia.util;

public class AbstractStyle {
}
