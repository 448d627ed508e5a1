package com.selnotia.ss;

public class DifferentialFormat {
}
