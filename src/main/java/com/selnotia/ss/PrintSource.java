package com.selnotia.ss;

public interface PrintSource {
}
