package com.selnotia.util;

public class CellValue {
}
