package com.selnotia.ss;

public class TableStyleInfo {
}
