// Stand-in for a Gregorian/Iranian (Jalali) calendar tool: converts through day numbers, using the arithmetic 33-year leap cycle.
package com.spournasseh.calendartool;

import java.util.Calendar;
import java.util.Locale;

public class CalendarTool {

    // Day number of 1 Farvardin 1403, which fell on 20 March 2024.
    private static final int EPOCH = gregorianDays(2024, 3, 20) - iranianDays(1403, 1, 1);

    private int year;
    private int month;
    private int day;

    public CalendarTool() {
        Calendar calendar = Calendar.getInstance();
        setIranian(gregorianDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
    }

    public void setGregorianDate(int year, int month, int day) {
        setIranian(gregorianDays(year, month, day));
    }

    public String getIranianDate() {
        return year + "/" + month + "/" + day;
    }

    public String getIranianStringShort() {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }

    public int dateDifferenceInDays(String a, String b) {
        return parse(a) - parse(b);
    }

    private static int parse(String date) {
        String[] parts = date.trim().split("/");
        return iranianDays(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }

    // Days counted from 1 March of year 0 (proleptic Gregorian).
    private static int gregorianDays(int y, int m, int d) {
        if (m < 3) {
            y--;
            m += 12;
        }
        return 365 * y + div(y, 4) - div(y, 100) + div(y, 400) + (153 * (m - 3) + 2) / 5 + d - 1;
    }

    // Leap years among Iranian years 1..y: year k is leap when (25k + 11) mod 33 < 8.
    private static int leapsUpTo(int y) {
        return div(8 * y + 29, 33);
    }

    // Floor division (Math.floorDiv needs a newer Android).
    private static int div(int a, int b) {
        return (a - ((a % b) + b) % b) / b;
    }

    // Days counted from 1 Farvardin of year 1.
    private static int iranianDays(int y, int m, int d) {
        int beforeMonth = m <= 7 ? 31 * (m - 1) : 30 * (m - 1) + 6;
        return 365 * (y - 1) + leapsUpTo(y - 1) + beforeMonth + d - 1;
    }

    private void setIranian(int gregorianDays) {
        int days = gregorianDays - EPOCH;
        int y = div(33 * days, 12053) + 1;
        while (iranianDays(y + 1, 1, 1) <= days) y++;
        while (iranianDays(y, 1, 1) > days) y--;
        int dayOfYear = days - iranianDays(y, 1, 1);
        year = y;
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            day = dayOfYear % 31 + 1;
        } else {
            month = (dayOfYear - 186) / 30 + 7;
            day = (dayOfYear - 186) % 30 + 1;
        }
    }
}
