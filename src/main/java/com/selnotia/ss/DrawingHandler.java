package com.selnotia.ss;

public class DrawingHandler {
}
