package com.selnotia.util;

public class DoubleArrayList {
}
