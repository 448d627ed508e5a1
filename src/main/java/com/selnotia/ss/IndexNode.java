package com.selnotia.ss;

public class IndexNode {
}
