package com.selnotia.ss;

public class Value {
}
