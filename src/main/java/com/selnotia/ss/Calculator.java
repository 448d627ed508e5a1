package com.selnotia.ss;

public class Calculator {
}
