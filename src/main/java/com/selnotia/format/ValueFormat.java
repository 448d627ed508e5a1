package com.selnotia.format;

public class ValueFormat {
}
