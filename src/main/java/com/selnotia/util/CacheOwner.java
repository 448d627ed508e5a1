package com.selnotia.util;

public interface CacheOwner {
}
