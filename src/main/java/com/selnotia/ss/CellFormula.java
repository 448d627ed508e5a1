package com.selnotia.ss;

public class CellFormula {
}
