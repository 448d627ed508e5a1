package com.selnotia.ss;

public class ChartSheetPrinter {
}
