package com.selnotia.ss;

public class Align {
}
