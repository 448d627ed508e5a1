package com.selnotia.common;

public interface Node {
}
