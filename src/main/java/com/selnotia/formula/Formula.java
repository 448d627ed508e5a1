package com.selnotia.formula;

public class Formula {
}
