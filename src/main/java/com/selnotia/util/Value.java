package com.selnotia.util;

public class Value {
}
