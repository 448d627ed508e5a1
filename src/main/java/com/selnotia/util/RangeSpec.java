package com.selnotia.util;

public class RangeSpec {
}
