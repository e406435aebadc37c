/*
 * Converts between the server's ISO UTC time strings, epoch milliseconds and display text. Parsing
 * always reads in UTC. The day-start truncation and the relative formatter use the device's
 * default time zone, so a day boundary is local midnight. resolveStaticUrl prefixes
 * server-relative static paths with the default base URL.
 */
package pelritec.shimo.Core.hash

import pelritec.shimo.Core.socket.UrlConfig

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Truncates to midnight in the default time zone. HOUR_OF_DAY is set last so Calendar uses it and
 * drops the PM half, e.g. 15:30 becomes 00:00.
 */
fun toDayStartMillis(timestamp: Long): Long {
    // Uses the device's default time zone and locale.
    val calendarNow = Calendar.getInstance()
    calendarNow.timeInMillis = timestamp
    calendarNow.set(Calendar.HOUR, 0)
    calendarNow.set(Calendar.MINUTE, 0)
    calendarNow.set(Calendar.SECOND, 0)
    calendarNow.set(Calendar.MILLISECOND, 0)
    calendarNow.set(Calendar.HOUR_OF_DAY, 0)
    return calendarNow.timeInMillis
}

/**
 * 以 /static/ 开头的相对路径补全为完整地址
 */
fun resolveStaticUrl(url: String): String {
    // For example, /static/a.png becomes the base URL followed by /static/a.png; absolute URLs and
    // other paths are returned unchanged.
    return if (url.startsWith("/static/")) UrlConfig.getDefaultBaseUrl() + url else url
}

/**
 * Compares calendar fields by subtraction, not elapsed time. A day-of-month gap of 1..6 gives
 * "N天前"; otherwise the hour gap, then a minute gap over 5. Anything else gives "刚刚". Dates outside
 * the branch show as "M月D日", with the 0-based month plus 1.
 */
fun formatRelativeTime(date: Date): String {
    // Date's deprecated field getters read in the default time zone.
    val dateNow = Date()
    if (dateNow.date - date.date < 7 && dateNow.month - date.month <= 0 && dateNow.year - date.year <= 0) {
        if (dateNow.date - date.date < 7 && dateNow.date - date.date > 0) {
            return (dateNow.date - date.date).toString() + "天前"
        } else if (dateNow.hours - date.hours < 24 && dateNow.hours - date.hours > 0) {
            return (dateNow.hours - date.hours).toString() + "小时前"
        } else if (dateNow.minutes - date.minutes < 60 && dateNow.minutes - date.minutes > 5) {
            return (dateNow.minutes - date.minutes).toString() + "分钟前"
        } else {
            return "刚刚"
        }
    } else {
        return (date.month + 1).toString() + "月" + date.date.toString() + "日"
    }
}

fun parseServerDate(text: String): Date {
    // Drops the last 5 characters: "2017-11-10T07:20:51.116Z" becomes "2017-11-10 07:20:51",
    // parsed as UTC. Input shorter than 5 characters throws.
    val timeString = text.substring(0, text.length - 5).replace("T", " ")
    // A fresh SimpleDateFormat is made on each call, because a shared instance would not be
    // thread-safe.
    val stringFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    stringFormat.timeZone = TimeZone.getTimeZone("UTC")
    // Throws ParseException if the remaining text does not match the pattern.
    return stringFormat.parse(timeString)
}

/**
 * Same midnight truncation as toDayStartMillis, applied to a parsed ISO string.
 */
fun parseDayStartMillis(date: String): Long {
    // Throws ParseException for strings without milliseconds or the trailing Z, since the pattern
    // needs both.
    val timestamp = parseIsoTimeMillis(date)
    val calendarNow = Calendar.getInstance()
    calendarNow.timeInMillis = timestamp
    calendarNow.set(Calendar.HOUR, 0)
    calendarNow.set(Calendar.MINUTE, 0)
    calendarNow.set(Calendar.SECOND, 0)
    calendarNow.set(Calendar.MILLISECOND, 0)
    calendarNow.set(Calendar.HOUR_OF_DAY, 0)
    return calendarNow.timeInMillis
}

/**
 * Parse ISO time string to long in millis.
 * @param date something like "2017-11-10T07:20:51.116Z"
 * @return time in millis
 */
fun parseIsoTimeMillis(date: String): Long {
    // 'Z' is matched as literal text; the fields are read as UTC, as in parseServerDate.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    format.timeZone = TimeZone.getTimeZone("UTC")
    // For example, 1970-01-01T00:00:01.000Z gives 1000.
    return format.parse(date).time
}
