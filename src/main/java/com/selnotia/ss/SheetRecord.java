package com.selnotia.ss;

public class SheetRecord {
}
