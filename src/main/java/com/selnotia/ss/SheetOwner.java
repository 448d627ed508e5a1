package com.selnotia.ss;

public class SheetOwner {
}
