package com.selnotia.util;

public class NameCounter
{
}
