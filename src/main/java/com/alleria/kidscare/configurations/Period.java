package com.alleria.kidscare.configurations;

/**
 * A run of allowed hours on one day: from start up to end (24-hour clock; an end of 0 or 24 is
 * midnight).
 */
public class Period {

    private int start, end;
    private String day;

    public Period(int start, int end, String day) {
        this.start = start;
        this.end = end;
        this.day = day;
    }

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }

    public int getEnd() { return end; }
    public void setEnd(int end) { this.end = end; }

    public String getDay() { return day; }
}
