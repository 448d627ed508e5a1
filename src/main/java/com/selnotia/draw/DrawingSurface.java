package com.selnotia.draw;

public class DrawingSurface {
}
