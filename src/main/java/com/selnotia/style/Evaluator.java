package com.selnotia.style;

public class Evaluator {
}
