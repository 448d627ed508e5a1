package com.selnotia.ss;

public class SharedArrayStrategy {
}
