package com.selnotia.spreadsheet;

public class FormulaEngine {
}
