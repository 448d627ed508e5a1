package com.selnotia.ss;

public class TableStyle {
}
