package com.selnotia.ss;

public class SharedIndexedArrayStrategy {
}
