package com.selnotia.ss;

public class XlsxPartReader {
}
