package com.selnotia.util;

public class ContextLocal {
}
