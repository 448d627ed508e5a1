package com.selnotia.ss;

public class FormatHandler {
}
