package com.selnotia.util;

public class BaseEntry {
}
