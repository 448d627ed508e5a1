package com.selnotia.ss;

public class FlagSet {
}
