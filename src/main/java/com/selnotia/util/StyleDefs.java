package com.selnotia.util;

public class StyleDefs {
}
