package com.selnotia.common;

public class Formula {
}
