package com.selnotia.format;

public class Alignment {
}
