package com.selnotia.util;

public class RunBase
{
}
