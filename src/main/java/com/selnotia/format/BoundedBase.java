package com.selnotia.format;

public class BoundedBase {
}
