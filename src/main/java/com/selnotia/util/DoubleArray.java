package com.selnotia.util;

public class DoubleArray {
}
