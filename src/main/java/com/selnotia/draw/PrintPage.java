package com.selnotia.draw;

public class PrintPage {
}
