package com.selnotia.spreadsheet;

/**
 * Each function carries a fixed numeric code. none and custom have no code and report -1.
 */
enum AggregateFunction{
    none,
    //Average value.
    average(0x65),
    //Number of data points.
    count(0x67),
    //Number of numeric data points.
    countNums(0x66),
    //Maximum value.
    max(0x68),
    //Minimum value.
    min(0x69),
    //Sum of values.
    sum(0x6D),
    //Standard deviation estimated from sample.
    stdDev(0x6B),
    //Variance estimated from sample.
    var(0x6E),
    //Custom value.
    custom;
    int value;
    AggregateFunction(){
        value=-1;
    }
    AggregateFunction(int value){
        this.value=value;
    }
    int getValue(){
        return value;
    }
}
