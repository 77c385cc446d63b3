package com.telrero.petbar_android.util

import com.telrero.petbar_android.util.logging.Logger
import android.content.res.Resources
import android.util.Log
import com.telrero.petbar_android.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Helpers for parsing and formatting dates.
 */
object DateUtils {

  /**
   * Parses time/date string in expected format (currently yyyy-MM-dd).
   * PERFORMS NO VALIDATION - relies on string format being accurate.
   *
   * @param timeString Time string in format yyyy-MM-dd
   */
  fun parseDate(timeString : String) : Date? {
    // Only the first 10 characters are parsed, so any time part after the date is ignored. The
    // result is midnight in the device's default time zone. A string shorter than 10 characters
    // throws StringIndexOutOfBoundsException, which this catch does not handle.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    var parsedDate : Date? = null

    try {
      parsedDate = dateFormat.parse(timeString.substring(startIndex = 0, endIndex = 10))
    } catch(e : ParseException) {
      Logger.logWithPriority(Log.ERROR, "PARSE_DATE", e.message)
    }

    return parsedDate
  }

  /**
   * Parses date in ISO format (like yyyy-MM-dd'T'HH:mm:ss+HH:MM).
   *
   * @param isoTimeString yyyy-MM-dd'T'HH:mm:ss+HH:MM
   */
  fun parseIsoDate(isoTimeString : String) : Date? {
    /* Need to strip the colon from the timezone offset for parsing */
    val fixedString = isoTimeString.substring(startIndex = 0, endIndex = 22) +
      isoTimeString.substring(startIndex = 23)
    // "Z" accepts an offset like +0100 but not +01:00, hence the colon removal above. In
    // "2020-03-03T10:00:00+01:00", index 22 is that colon. Input shorter than 23 characters throws
    // before parsing.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
    var parsedDate : Date? = null

    try {
      parsedDate = dateFormat.parse(fixedString)
    } catch(e : ParseException) {
      Logger.logWithPriority(Log.ERROR, "PARSE_DATE", e.message)
    }

    return parsedDate
  }

  /**
   * Returns false when the string cannot be parsed, and compares against the device clock.
   */
  fun isPast(sqlFormattedDate : String) : Boolean {
    val parsedDate = parseIsoDate(sqlFormattedDate)
    return parsedDate?.let {
      it.time < Date().time
    } ?: false
  }

  /**
   * Uses the device's default time zone, e.g. +0100 becomes "2020-03-03T10:00:00+01:00".
   */
  fun formatIsoDate(date : Date) : String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    return try {
      val d = dateFormat.format(date)
      /* Insert a colon into the timezone offset, 2 places from the end (+HHMM -> +HH:MM) */
      "${d.substring(0, d.length - 2)}:${d.substring(d.length -2)}"
    } catch(e : Exception) {
      ""
    }
  }

  fun formatUtcDate(date : Date) : String {
    // UTC is fixed here, so the hard-coded "+00:00" suffix always matches the formatted time.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }

    return try {
      "${dateFormat.format(date)}+00:00"
    } catch(e : Exception) {
      ""
    }
  }

  fun formatNow() : String {
    return formatIsoDate(Date())
  }

  /**
   * Formats provided date as a relative time: returns the time for dates from today, "yesterday" or
   * the day name plus the time for dates from the past week, or the day and month name otherwise
   * (with the year when more than 11 months ago).
   *
   * @param rsrc Resources to use string values from
   * @param timeString Date as string in ISO format
   * @return Relative time and date in a friendly format string
   */
  fun formatRelativeTime(rsrc : Resources, timeString : String) : String {
    val localisedTime = StringBuilder()
    val inputDate = parseIsoDate(timeString) ?: return "-"

    try {
      val today = Calendar.getInstance()
      val inputCal = Calendar.getInstance()
      inputCal.time = inputDate
      // Counts calendar months, not elapsed time, e.g. input Nov 2020 and today Jan 2021 give 12 +
      // 0 - 10 = 2.
      val monthDiff = (today.get(Calendar.YEAR) - inputCal.get(Calendar.YEAR)) * 12 +
        today.get(Calendar.MONTH) - inputCal.get(Calendar.MONTH)
      val daysInMonth = inputCal.getActualMaximum(Calendar.DAY_OF_MONTH)
      val shortMonths = rsrc.getStringArray(R.array.short_months_array)

      if(monthDiff > 1) {
        /* Older than a month, just format the date */
        localisedTime.append(
          "${inputCal.get(Calendar.DAY_OF_MONTH)} ${shortMonths[inputCal.get(Calendar.MONTH)]}")

        if(monthDiff > 11) {
          /* A long time ago - include year */
          localisedTime.append(" ${inputCal.get(Calendar.YEAR)}")
        }
      } else {
        var daysAgo = today.get(Calendar.DAY_OF_MONTH) - inputCal.get(Calendar.DAY_OF_MONTH)

        if(monthDiff > 0) {
          // Input from the previous month adds that month's length, e.g. input 28 Mar and today 3
          // Apr give 3 - 28 + 31 = 6.
          daysAgo += daysInMonth
        }

        if(daysAgo < 7) {
          /* Recent enough to output date as time */
          val hour = inputCal.get(Calendar.HOUR)
          val min = inputCal.get(Calendar.MINUTE)
          // HOUR runs 0-11, so 0 is shown as 12 for a 12-hour clock.
          val hoursStr = (hour + if (hour == 0) 12 else 0).toString()
          val minsStr = min.toString().run { if (min < 10) "0$this" else this }
          val dateStr = when {
            daysAgo > 1 -> {
              "${rsrc.getStringArray(R.array.days_in_week_array)[inputCal.get(
                  Calendar.DAY_OF_WEEK
                ) -1]} "
            }
            daysAgo == 1 -> {
              "${rsrc.getString(R.string.text_yesterday)} "
            }
            else -> ""
          }

          localisedTime.append("$dateStr$hoursStr:$minsStr ${
            if (inputCal.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
          }")
        } else {
          localisedTime.append(
            "${inputCal.get(Calendar.DAY_OF_MONTH)} ${shortMonths[inputCal.get(Calendar.MONTH)]}")
        }
      }
    }
    catch(e : Exception) {
      // Any failure, such as a string array shorter than expected, yields the error string instead
      // of a partial result.
      Logger.logWithPriority(Log.INFO, "ERROR: ", "date, $e")
      localisedTime.append(rsrc.getString(R.string.error_cannot_do_time))
    }

    return localisedTime.toString()
  }

  /*
   * Formats date/time for reminders, using the reminder date format when dateFirst is set and the
   * event time/date format otherwise.
   */
  fun formatReminderTime(rsrc : Resources, sqlDate : String, dateFirst : Boolean) : String {
    // Too-short input gives "?", while unparseable input gives "".
    if(sqlDate.length < 16) {
      return "?"
    }

    val date = parseIsoDate(sqlDate)?: return ""

    val dtString = SimpleDateFormat(
        if (dateFirst) {
          rsrc.getString(R.string.dateformat_remind_date_at_time)
        } else {
          rsrc.getString(R.string.dateformat_remind_event_is_at_time_date)
        },
        Locale.getDefault()
      ).format(date)

    return dtString
  }


  fun formatReminderDateTime(rsrc : Resources, date : Date) : String {
    val dtString = SimpleDateFormat(
        rsrc.getString(R.string.dateformat_remind_date_at_time),
        Locale.getDefault()
      ).format(date)

    return dtString
  }

  /**
   * Formats provided sql date as "An/[n] [minute/hour/day/week/month] ago", US style, or as the
   * date when it is more than a year ago.
   *
   * @param rsrc Resources to use string values from
   * @param sqlDate SQL style date or time to use as origin for calculating result
   * @param prefix Optional text which will be applied to beginning of relative time - for example,
   *               set to "Cancellation charge applied " to create
   *               "Cancellation charge applied a month ago".
   */
  fun formatTimeAgo(rsrc : Resources, sqlDate : String, prefix : String) : String {
    if(sqlDate.length < 16) {
      return "?"
    }

    val date = parseIsoDate(sqlDate)?: return ""
    val origin = Calendar.getInstance()
    origin.timeInMillis = date.time
    val originYear = origin.get(Calendar.YEAR)
    val originMonth = origin.get(Calendar.MONTH)
    val originDay = origin.get(Calendar.DATE)
    val originHour = origin.get(Calendar.HOUR_OF_DAY)
    val originMin = origin.get(Calendar.MINUTE)
    val destination = Calendar.getInstance()
    val destYear = destination.get(Calendar.YEAR)
    val destMonth = destination.get(Calendar.MONTH)
    val destDay = destination.get(Calendar.DATE)
    val destHour = destination.get(Calendar.HOUR_OF_DAY)
    val destMin = destination.get(Calendar.MINUTE)
    // An approximation: a year counts as 365 days and a month as the current month's length. For
    // example, 25 Mar to 2 Apr gives 30 + (2 - 25) = 7.
    val dayDiff = ((destYear - originYear) * 365) +
        (destMonth - originMonth) * destination.getActualMaximum(Calendar.DAY_OF_MONTH) +
        (destDay - originDay)

    if(dayDiff < 0) {
      return "Future date"
    }

    val hourOfDayDiff = destHour - originHour
    // Example: dayDiff 0, from 13:50 to 14:05 gives 60 - 45 = 15 minutes.
    val minDiff = dayDiff * 1440 + (hourOfDayDiff * 60) + (destMin - originMin)
    if(minDiff < 0 ) {
      return "Future time"
    }

    /* Same day: show minutes if less than an hour, else hours */
    if(dayDiff == 0) {
      when {
        minDiff == 0 -> {
          return if (prefix.isNotEmpty()) {
            prefix + rsrc.getString(R.string.time_lc_just_now)
          } else {
            rsrc.getString(R.string.time_uc_just_now)
          }
        }
        minDiff == 1 -> {
          return prefix + rsrc.getString(R.string.time_ago_minute)
        }
        minDiff < 60 -> {
          return prefix + rsrc.getString(R.string.time_ago_minutes, minDiff)
        }
        // Reached only when minDiff is 60 or more. Clock hours are compared, so 13:50 to 14:55
        // shows one hour.
        hourOfDayDiff == 1 -> {
          return prefix + rsrc.getString(R.string.time_ago_hour)
        }
        hourOfDayDiff < 24 -> {
          return prefix + rsrc.getString(R.string.time_ago_hours, hourOfDayDiff)
        }
      }
    }

    // Counts hours across midnight, e.g. 23:00 yesterday to 01:00 now gives -22 + 24 = 2.
    val hourDiff = (hourOfDayDiff + (dayDiff * 24))
    val weekDiff = (dayDiff / 7)

    when {
      hourDiff < 24 -> {
        return prefix + rsrc.getString(R.string.time_ago_hours, hourDiff)
      }
      dayDiff == 1 -> {
        return prefix + rsrc.getString(R.string.time_ago_day)
      }
      dayDiff < 7 -> {
        return prefix + rsrc.getString(R.string.time_ago_days, dayDiff)
      }
      weekDiff == 1 -> {
        return prefix + rsrc.getString(R.string.time_ago_week)
      }
      // Up to 83 days is shown in weeks, and only after that in months.
      weekDiff < 12 -> {
        return prefix + rsrc.getString(R.string.time_ago_weeks, weekDiff)
      }
      dayDiff < 365 -> {
        // Wraps across the year boundary, e.g. Nov to Feb gives (1 + 12 - 10) % 12 = 3.
        val monthDiff = (destMonth + 12 - originMonth) % 12

        return prefix +
          rsrc.getString(R.string.time_ago_months, monthDiff)
      }
    }

    /* A year or more ago - show the date */
    return try {
      // A short or missing month array entry falls through to the "(M)" form below.
      val months = rsrc.getStringArray(R.array.short_months_array)
      prefix + months[originMonth] + " " + originDay + " " + originYear
    } catch (aioobe: ArrayIndexOutOfBoundsException) {
      /* (M) -> of month */
      prefix + String.format(
          Locale.getDefault(),
          "(M) %d, %d",
          originDay,
          originYear
      )
    }
  }

  /*
   * Formats a given SQL date in a human readable ordinal format - for
   * example, March 3rd 2020
   */
  fun formatSqlDateOrdinal(rsrc: Resources, sqlDate: String) : String {
    if (sqlDate.length < 10) {
      return "?"

    }
    // Fixed positions assume the yyyy-MM-dd layout at the start of the string.
    val year = sqlDate.substring(0,4)
    val month = sqlDate.substring(5,7)
    val day = sqlDate.substring(8,10)

    try {
      /* The year is only validated; the original string is output */
      year.toInt()
      val monthInt = month.toInt()
      val dayInt = day.toInt()

      val longMonths = rsrc.getStringArray(R.array.long_months_array)

      val monthStr = longMonths[monthInt - 1]
      // 11, 12 and 13 fall through to "th".
      val ordinal = when (dayInt) {
        1, 21, 31 -> "st"
        2, 22 -> "nd"
        3, 23 -> "rd"
        else -> "th"
      }

      return "$monthStr $dayInt$ordinal $year"
    }
    catch (nfe: NumberFormatException) {
      return "?"
    }
  }

}
