package com.selnotia.ss;

public class TableColumnImpl {
}
