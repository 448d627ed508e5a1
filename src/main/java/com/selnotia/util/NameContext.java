package com.selnotia.util;

public class NameContext {
}
