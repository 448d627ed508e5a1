package com.selnotia.ss;

public class SheetArray {
}
