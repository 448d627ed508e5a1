package com.selnotia.format;

public class DerivedColor {
}
