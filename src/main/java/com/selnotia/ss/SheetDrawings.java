package com.selnotia.ss;

public class SheetDrawings {
}
