/*
 * Date helpers that fall back to an empty string or the current time on null input.
 */
package com.lordavex.toolkit.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Parses a yyyy-MM-dd string, moves it to its month's last day and appends end-of-day time, so a
 * leap-year February gives day 29. Null or empty input returns an empty string.
 */
fun String?.getLastTimeOfMonth(): String {

    if (this == null || this.isEmpty()) {
        return ""
    }
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    sdf.parse(this)?.let {
        val calendar = Calendar.getInstance()
        calendar.time = it
        calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return sdf.format(calendar.time) + " 23:59:59"
    }
    return ""
}


fun Date?.toFormat(format: String = "yyyy-MM-dd"): String {
    // A null date returns an empty string before any formatting.
    return SimpleDateFormat(format, Locale.CHINA).format(this ?: return "")
}

/**
 * A null receiver returns the current time and ignores the offsets. Years, months and days are
 * added in that order through Calendar.
 */
fun Date?.getDate(yOff: Int = 0, mOff: Int = 0, dOff: Int = 0): Date {
    if (this == null) {
        return Date()
    }
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(Calendar.YEAR, yOff)
    calendar.add(Calendar.MONTH, mOff)
    calendar.add(Calendar.DAY_OF_YEAR, dOff)
    return calendar.time
}
