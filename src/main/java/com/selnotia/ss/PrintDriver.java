package com.selnotia.ss;

public class PrintDriver {
}
