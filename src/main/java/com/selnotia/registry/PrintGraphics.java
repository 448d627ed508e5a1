package com.selnotia.registry;

public class PrintGraphics {
}
