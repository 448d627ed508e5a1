package com.selnotia.util;

public class UniqueRows
{
}
