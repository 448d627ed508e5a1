package com.selnotia;

public class GraphicCache {
}
