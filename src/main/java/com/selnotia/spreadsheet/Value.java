package com.selnotia.spreadsheet;

public class Value {
}
