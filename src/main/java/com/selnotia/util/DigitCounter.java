package com.selnotia.util;

public class DigitCounter extends CharBuffer {

    public DigitCounter(FormatEnv env)
    {
        super(env);
    }

    public void addDigit(char ch)
    {
        // Adds the distance of ch from '0' to every character held, so that the ASCII digits become
        // the digits of the script whose zero is ch.
        int digit = ch - 48;
        for (int i = start; i < length; i++)
            chars[i] += digit;
    }

    public boolean flagA;
    public boolean flagB;
    public int count;
}
