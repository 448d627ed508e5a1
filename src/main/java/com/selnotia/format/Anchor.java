package com.selnotia.format;

public class Anchor {
}
