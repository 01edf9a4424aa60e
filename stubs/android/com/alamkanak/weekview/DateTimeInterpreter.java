/*
 * Stand-in for the week-view library's DateTimeInterpreter (not served in the form the app calls):
 * turns a day into the page title and an hour into its row label.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
