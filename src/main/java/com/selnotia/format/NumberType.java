package com.selnotia.format;

public interface NumberType {
}
