package com.selnotia.registry;

public class SheetRecord {
}
