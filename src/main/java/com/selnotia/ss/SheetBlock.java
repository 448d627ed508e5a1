package com.selnotia.ss;

public class SheetBlock {
}
