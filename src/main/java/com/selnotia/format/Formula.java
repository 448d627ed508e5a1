package com.selnotia.format;

public class Formula {
}
