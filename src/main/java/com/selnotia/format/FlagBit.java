package com.selnotia.format;

public class FlagBit {
}
