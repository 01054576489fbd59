/*
 * Formats the week view's day headers as the upper-case weekday plus a numeric date, and its hour
 * labels as HH:mm, reading the default locale and the App.instance context.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.text.format.DateUtils
import com.alamkanak.weekview.DateTimeInterpreter
import com.ixrebex.sophalcrm.util.App
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A date time interpreter which gives the upper-case weekday with a short numeric date, and the time as HH:mm.
 */
class DayDateTimeInterpreter : DateTimeInterpreter {
    override fun interpretDate(date: Calendar): String {
        val weekday = SimpleDateFormat("EEEE", Locale.getDefault()).format(date.time)
        // The numeric date leaves out the year, so the header shows only the weekday, day and
        // month.
        val format = DateUtils.formatDateTime(App.instance.context, date.timeInMillis, DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_NUMERIC_DATE)
        return weekday.toUpperCase(Locale.getDefault()) + " " + format
    }

    override fun interpretTime(hour: Int): String {
        val date = Calendar.getInstance()
        // Today's calendar is reused; under lenient Calendar, hour 9 gives 09:00 and hour 24 rolls
        // to 00:00.
        date.set(Calendar.HOUR_OF_DAY, hour)
        date.set(Calendar.MINUTE, 0)
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date.time)
    }
}
