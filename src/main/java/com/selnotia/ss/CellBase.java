package com.selnotia.ss;

public class CellBase {
}
