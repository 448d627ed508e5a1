package com.selnotia.format;

public class Borders {
}
