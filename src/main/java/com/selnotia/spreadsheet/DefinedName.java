package com.selnotia.spreadsheet;

public class DefinedName {
}
