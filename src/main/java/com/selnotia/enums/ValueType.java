package com.selnotia.enums;

public class ValueType {
}
