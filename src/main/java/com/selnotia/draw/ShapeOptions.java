package com.selnotia.draw;

public class ShapeOptions {
}
