package com.selnotia.formula;

public class Evaluator {
}
