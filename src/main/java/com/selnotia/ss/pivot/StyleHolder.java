package com.selnotia.ss.pivot;

public class StyleHolder {
}
