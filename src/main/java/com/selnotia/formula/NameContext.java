package com.selnotia.formula;

public class NameContext {
}
