package com.selnotia.ss;

public class SheetRow {
}
