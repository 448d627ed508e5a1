package com.selnotia.ss;

public class DefinedName {
}
