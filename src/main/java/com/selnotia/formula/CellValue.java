package com.selnotia.formula;

public class CellValue {
}
