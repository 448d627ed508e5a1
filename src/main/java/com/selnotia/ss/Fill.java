package com.selnotia.ss;

public class Fill {
}
