package com.selnotia.ss;

public class Evaluator {
}
