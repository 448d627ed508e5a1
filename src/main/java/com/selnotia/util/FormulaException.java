package com.selnotia.util;

public class FormulaException extends Exception {
}
