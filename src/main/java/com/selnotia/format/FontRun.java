package com.selnotia.format;

public class FontRun {
}
