package com.selnotia.ss;

public class IndexList {
}
