package com.selnotia;

public class CanvasCacheSettings {
}
