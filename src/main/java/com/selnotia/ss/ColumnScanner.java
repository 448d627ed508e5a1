package com.selnotia.ss;

public class ColumnScanner {
}
