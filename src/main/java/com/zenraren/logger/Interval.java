package com.zenraren.logger;

/**
 * Start of a log interval, as read from a port's "_LogIntervalStart" setting
 * (year-month-date-hour-min).
 */
public class Interval 
{
    public int year;
    public int month;
    public int date;
    public int hour;
    public int min;

    public Interval(int year, int month, int date, int hour, int min)
    {
        this.year = year;
        this.month = month;
        this.date = date;
        this.hour = hour;
        this.min = min;
    }
}
