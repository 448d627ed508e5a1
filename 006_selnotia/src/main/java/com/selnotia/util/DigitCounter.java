package com.selnotia.util;

public class DigitCounter extends FormatReader {

    public DigitCounter(FormatEnv env)
    {
        super(env);
    }

    public void addDigit(char ch)
    {
        // Converts an ASCII digit to its value ('7' - 48 = 7) and adds it to every counter.
        int digit = ch - 48;
        for (int i = 0; i < size; i++)
            values[i] += digit;
    }

    public boolean flagA;
    public boolean flagB;
    public int count;
}
