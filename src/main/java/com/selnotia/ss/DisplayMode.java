package com.selnotia.ss;

public class DisplayMode {
}
