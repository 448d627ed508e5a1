package com.selnotia.registry;

public class SheetStream {
}
