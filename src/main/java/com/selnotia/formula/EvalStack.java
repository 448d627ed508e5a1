package com.selnotia.formula;

public class EvalStack
{
}
