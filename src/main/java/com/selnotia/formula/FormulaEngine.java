package com.selnotia.formula;

public class FormulaEngine {
}
