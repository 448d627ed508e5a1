package com.selnotia.style;

public class TextBody
{
}
