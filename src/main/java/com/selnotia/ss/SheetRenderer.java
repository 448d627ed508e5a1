package com.selnotia.ss;

public class SheetRenderer {
}
