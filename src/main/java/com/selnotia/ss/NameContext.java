package com.selnotia.ss;

public class NameContext {
}
