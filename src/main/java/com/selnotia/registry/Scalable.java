package com.selnotia.registry;

public interface Scalable {
}
