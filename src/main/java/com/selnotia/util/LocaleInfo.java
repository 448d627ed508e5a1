package com.selnotia.util;

public class LocaleInfo
{
}
