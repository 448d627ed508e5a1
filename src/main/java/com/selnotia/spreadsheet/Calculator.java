package com.selnotia.spreadsheet;

public class Calculator {
}
