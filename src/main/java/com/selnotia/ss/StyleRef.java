package com.selnotia.ss;

public class StyleRef {
}
