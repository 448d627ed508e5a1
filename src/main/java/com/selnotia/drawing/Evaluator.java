package com.selnotia.drawing;

public class Evaluator {
}
