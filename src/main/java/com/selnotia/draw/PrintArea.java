package com.selnotia.draw;

public class PrintArea {
}
