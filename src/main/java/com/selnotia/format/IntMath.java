package com.selnotia.format;

public class IntMath {
}
