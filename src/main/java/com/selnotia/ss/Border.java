package com.selnotia.ss;

public class Border {
}
