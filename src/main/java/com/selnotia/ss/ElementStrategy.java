package com.selnotia.ss;

public interface ElementStrategy {
}
