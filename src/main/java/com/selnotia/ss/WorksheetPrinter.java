package com.selnotia.ss;

public class WorksheetPrinter {
}
