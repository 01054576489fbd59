/*
 * Supplies the week view's day and hour labels: the upper-cased weekday name followed by the
 * numeric day and month without year, and each hour in 24-hour form.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.text.format.DateUtils
import com.alamkanak.weekview.DateTimeInterpreter
import com.ixrebex.sophalcrm.util.App
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WeekDateTimeInterpreter : DateTimeInterpreter {
    override fun interpretDate(date: Calendar): String {
        val weekday = SimpleDateFormat("EEEEE", Locale.getDefault()).format(date.time)
        val format = DateUtils.formatDateTime(App.instance.context, date.timeInMillis, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_NO_YEAR)

        return weekday.toUpperCase(Locale.getDefault()) + " " + format
    }

    override fun interpretTime(hour: Int): String {
        val cal = Calendar.getInstance()
        // Only hour and minute are set on today's calendar, so 9 formats as "09:00".
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, 0)
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return format.format(cal.time)
    }
}
