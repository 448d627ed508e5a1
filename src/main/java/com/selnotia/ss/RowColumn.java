package com.selnotia.ss;

public class RowColumn {
}
