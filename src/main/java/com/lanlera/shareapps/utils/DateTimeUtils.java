/*
 * Formats timestamps as text. formatDate gives a fixed year-month-day string in the default time
 * zone. formatRelativeDate gives the "today" string, a short month-day date or a dated string with
 * the year, depending on how the time compares with the current calendar date.
 */
package com.lanlera.shareapps.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.filetransfer.copydata.cloneit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils
{


    public static String formatDate(long timeMillis)
    {

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        return dt.format(new Date(timeMillis));

    }

    public static String formatRelativeDate(Context context, long timeMillis)
    {

        Calendar now = Calendar.getInstance();
        Calendar dated = Calendar.getInstance();
        dated.setTimeInMillis(timeMillis);
        int thisYear = now.get(Calendar.YEAR);
        int messageYear = dated.get(Calendar.YEAR);
        int thisDayOfYear = now.get(Calendar.DAY_OF_YEAR);
        int messageDayOfYear = dated.get(Calendar.DAY_OF_YEAR);

        // An earlier year always shows the year. Otherwise only the day of the year decides, so
        // yesterday shows an abbreviated month and day with no year.
        if (thisYear > messageYear)
        {
            //Earlier year
            return DateUtils.formatDateTime(context, timeMillis,
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        else if (thisDayOfYear == messageDayOfYear)
        {
            return context.getString(R.string.today);
        }
        else
        {

            return DateUtils.formatDateTime(context, timeMillis,
                    DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

}
