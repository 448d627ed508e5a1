package com.selnotia;

public class SharedGraphics {
}
