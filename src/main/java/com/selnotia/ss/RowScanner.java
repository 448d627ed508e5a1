package com.selnotia.ss;

public class RowScanner {
}
