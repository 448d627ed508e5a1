package com.selnotia.ss;

public interface Listener {
}
