package com.selnotia.util;

public class FontOwner {
}
