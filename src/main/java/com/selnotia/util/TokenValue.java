package com.selnotia.util;

public class TokenValue
{
}
