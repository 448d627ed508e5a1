package com.selnotia.registry;

public class SheetNode {
}
