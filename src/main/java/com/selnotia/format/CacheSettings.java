package com.selnotia.format;

public class CacheSettings {
}
