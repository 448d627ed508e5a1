package com.selnotia.format;

public class GraphicsContext {
}
