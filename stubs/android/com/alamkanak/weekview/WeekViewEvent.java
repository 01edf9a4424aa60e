/*
 * Stand-in for the week-view library's WeekViewEvent (not served in the form the app calls): one
 * event with a name, a colour and its start and end times, as WeekView lays it out.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

public class WeekViewEvent {
    private String name;
    private int color;
    private Calendar startTime;
    private Calendar endTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }
}
