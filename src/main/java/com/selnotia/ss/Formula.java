package com.selnotia.ss;

public class Formula {
}
