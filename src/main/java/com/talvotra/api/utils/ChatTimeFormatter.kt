/*
 * Turns epoch timestamps and durations into display strings for chat lists, message bubbles, call
 * logs and last-seen status. A set of lazily built SimpleDateFormat instances, all using the
 * default locale, is shared by every method, and the single mutable messageDate is overwritten by
 * getRecentChatTime and getCallTime before formatting. Time-of-day formatting goes through
 * setDateHourFormat, which picks a pattern from the system 12/24-hour setting and the hour.
 * isToday and isYesterday compare calendar days by formatting to yyyy/MM/dd, and the recent-chat
 * and call-time methods use them to choose between a time, a "yesterday" label or a date.
 */
package com.talvotra.api.utils

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils

import com.contus.flycommons.LogMessage
import com.talvotra.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

/**
 * This class holds the methods to get the formatted time to set in the view.
 */
object ChatTimeFormatter {

  private const val EMPTY_TIME = ""


  /**
   * Reused holder for the message time; its value changes on every getRecentChatTime or
   * getCallTime call, so results must be read before the next call.
   */
  private val messageDate = Date()


  /**
   * Gets the Date formatter instance in `hh:mm aa` instance.
   *
   * @return the hhmmaaDateFormat
   */
  private var hhmmaaDateFormat: SimpleDateFormat? = null
    get() {
      // Created on first read and cached; the other formatter getters below follow the same
      // pattern.
      if (field == null) {
        field = SimpleDateFormat("hh:mm aa", Locale.getDefault())
      }
      return field
    }

  /**
   * Gets the Date formatter instance in `h:mm aa` instance.
   *
   * @return the hmmaaDateFormat
   */
  private var hmmaaDateFormat: SimpleDateFormat? = null
    get() {
      if (field == null) {
        field = SimpleDateFormat("h:mm aa", Locale.getDefault())
      }
      return field
    }

  /**
   * Gets the Date formatter instance in `HH:mm` instance.
   *
   * @return the hhmmDateFormat
   */
  private var hhmmDateFormat: SimpleDateFormat? = null
    get() {
      if (field == null) {
        field = SimpleDateFormat("HH:mm", Locale.getDefault())
      }
      return field
    }

  /**
   * Gets the Date formatter instance in `H:mm` instance.
   *
   * @return the hmmDateFormat
   */
  private var hmmDateFormat: SimpleDateFormat? = null
    get() {
      if (field == null) {
        field = SimpleDateFormat("H:mm", Locale.getDefault())
      }
      return field
    }

  /**
   * Gets the Date formatter instance in `dd-MMM` instance.
   *
   * @return the recentChatDateFormat
   */
  private var recentChatDateFormat: SimpleDateFormat? = null
    get() {
      if (field == null) {
        field = SimpleDateFormat("dd-MMM", Locale.getDefault())
      }
      return field
    }

  /**
   * Gets the Date formatter in `dd MMM` instance.
   *
   * @return the callDateFormat
   */
  private var callDateFormat: SimpleDateFormat? = null
    get() {
      if (field == null) {
        // The pattern starts with a space, so call dates come out with a leading blank, e.g. " 05
        // Mar".
        field = SimpleDateFormat(" dd MMM", Locale.getDefault())
      }
      return field
    }


  /**
   * Gets the Date formatter in `yyyy/MM/dd` instance.
   *
   * @return {@link #commonDateFormat}
   */
  private var commonDateFormat: SimpleDateFormat? = null
    get() {
      if (field == null) {
        field = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
      }
      return field
    }


  /**
   * This method is used to get the call duration time.
   *
   * @param startTime the start time
   * @param endTime   the end time
   * @return the call duration
   */
  @SuppressLint("DefaultLocale")
  @JvmStatic
  fun getCallDurationTime(startTime: Long, endTime: Long): String {

    // A zero start or end means the call has no usable duration and yields an empty string; if end
    // precedes start, the negative difference also ends up empty.
    return if (startTime != 0L && endTime != 0L) {
      getFormattedCallDurationTime(endTime - startTime)
    } else {
      EMPTY_TIME
    }
  }


  /**
   * used to get call duration in hh:mm:ss format
   *
   * @param timeInMilliseconds
   * @return
   */
  @SuppressLint("DefaultLocale")
  @JvmStatic
  fun getFormattedCallDurationTime(timeInMilliseconds: Long): String {
    // Durations under one second give an empty string. For 3,725,000 ms: hours 1, minutes 62 − 60
    // = 2, seconds 3725 − 3720 = 5, giving "01:02:05".
    return if (timeInMilliseconds >= 1000) {
      if (timeInMilliseconds >= 3600000) {
        String.format(
            "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeInMilliseconds), TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(timeInMilliseconds)
            ), TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds)
            )
        )
      } else {
        // Under one hour the hours term is zero, so 65,000 ms gives minutes 1 and seconds 65 − 60
        // = 5, i.e. "01:05".
        String.format(
            "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(timeInMilliseconds)
            ), TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds)
            )
        )
      }
    } else EMPTY_TIME
  }


  /**
   * Gets message time based on the time format in system
   *
   * @param context
   * @param epochTime
   * @return
   */
  @JvmStatic
  fun getFormattedMessageTime(
    context: Context?,
    epochTime: Long
  ): String {
    var hourTime: String? = null
    var dateHourFormat: SimpleDateFormat? = null
    // The input is divided by 1000 before use as milliseconds, the same scaling getRecentChatTime
    // applies to microsecond values.
    val now = Date(epochTime / 1000)
    val cal = Calendar.getInstance()
    cal.time = now
    // The message's own hour of day (0–23) decides which pattern setDateHourFormat returns.
    val hours = cal.get(Calendar.HOUR_OF_DAY)
    val format = if (DateFormat.is24HourFormat(context)) 24 else 12
    dateHourFormat = setDateHourFormat(
        format,
        hours
    )
    hourTime = dateHourFormat!!.format(now.time)
    return hourTime
  }


  /**
   * Sets the Date formatter.
   *
   * @param format
   * @param hours
   * @return
   */
  private fun setDateHourFormat(
    format: Int,
    hours: Int
  ): SimpleDateFormat? {
    // In 12-hour mode, hours below 10 use the padded pattern (9:05 → "09:05 AM") and later hours
    // the unpadded one (14:30 → "2:30 PM"); the 24-hour branch does the same with "09:05" and
    // "14:30".
    return if (format == 12) {
      if (hours < 10) {
        hhmmaaDateFormat
      } else {
        hmmaaDateFormat
      }
    } else {
      if (hours < 10) {
        hhmmDateFormat
      } else {
        hmmDateFormat
      }
    }
  }

  /**
   * Gets recent time based on system time format.
   * @param context
   * @param epochTime
   * @return String recentTime
   */

  @JvmStatic
  fun getRecentChatTime(
    context: Context,
    epochTime: Long
  ): String {
    var time: String? = null

    /**
     * converts microseconds to milliseconds
     */
    val convertedTime = epochTime / 1000

    // Overwrites the shared messageDate, which the formatting and day checks below all read.
    messageDate.time = convertedTime
    var hourTime: String? = null
    hourTime = manipulateMessageTime(
        context,
        messageDate
    )
    val cal = Calendar.getInstance()
    val currentYear = cal[Calendar.YEAR]
    cal.time = messageDate
    // Messages from the current year show "dd-MMM"; older ones show the full "yyyy/MM/dd".
    if (currentYear == cal[Calendar.YEAR]) {
      time = recentChatDateFormat!!.format(messageDate.time)
    } else {
      time = commonDateFormat!!.format(messageDate.time)
    }
    // Today is checked first, so a message from today always shows its time even though a date
    // string was also computed.
    return if (isToday(messageDate)) {
      hourTime
    } else if (isYesterday(messageDate)) {
      "YESTERDAY"
    } else {
      time
    }
  }


  /**
   * Sets the time as per the time format under system preference **
   *
   * @param context     the context
   * @param messageDate the message date
   * @return the string
   */
  private fun manipulateMessageTime(context: Context, messageDate: Date): String {
    var hourTime: String? = null
    var dateHourFormat: SimpleDateFormat? = null
    // The hour passed on is read from a Calendar after cal.time is set to the message date.
    val format = if (DateFormat.is24HourFormat(context)) 24 else 12
    val cal = Calendar.getInstance()
    cal.time = messageDate
    val hours = cal.get(Calendar.HOUR_OF_DAY)
    dateHourFormat =
      setDateHourFormat(format, hours)
    hourTime = dateHourFormat!!.format(messageDate.time)
    return hourTime
  }


  /**
   * method to check today's date
   *
   * @param srcDate
   * @return
   */
  @JvmStatic
  fun isToday(srcDate: Date?): Boolean {
    val yesterdaysDate: Date?
    val cal = Calendar.getInstance()
    val curDate: Date
    try {

      // Formatting to yyyy/MM/dd and parsing back drops the time of day, so 00:01 and 23:59 of the
      // same day compare equal.
      curDate = commonDateFormat!!.parse(
          commonDateFormat!!.format(
              (cal.getTimeInMillis())
          )
      )
      yesterdaysDate = commonDateFormat!!.parse(
          commonDateFormat!!.format(
              srcDate
          )
      )
      // Both values are midnight of their day, so equality means the same calendar day; a
      // ParseException is logged and gives false.
      return curDate == yesterdaysDate
    } catch (e: ParseException) {
      LogMessage.e(e)

    }
    return false
  }

  /**
   * method to check date is previous day
   *
   * @param srcDate
   * @return
   */
  @JvmStatic
  fun isYesterday(srcDate: Date?): Boolean {
    val yesterdaysDate: Date?
    val cal = Calendar.getInstance()
    // Moving the current calendar back one day makes the same day comparison as isToday match the
    // previous day.
    cal.add(
        Calendar.DATE,
        -1
    ) //To get yesterday's date
    val curDate: Date
    try {

      curDate = commonDateFormat!!.parse(
          commonDateFormat!!.format(
              (cal.getTimeInMillis())
          )
      )
      yesterdaysDate = commonDateFormat!!.parse(
          commonDateFormat!!.format(
              srcDate
          )
      )
      return curDate == yesterdaysDate
    } catch (e: ParseException) {
      LogMessage.e(e)

    }
    return false
  }

  @JvmStatic
  fun getCallTime(context: Context, epochTime: Long): String {
    // Unlike getRecentChatTime, the value is used directly as milliseconds with no division.
    messageDate.time = epochTime
    var hourTime: String? = null
    hourTime = manipulateMessageTime(
        context,
        messageDate
    )
    var time: String? = null
    time = callDateFormat!!.format(messageDate.time)
    // Result is "today, <time>", "yesterday, <time>" or "<date>, <time>", with the date taken from
    // callDateFormat.
    return if (isToday(messageDate)) {
      "today, $hourTime"
    } else if (isYesterday(messageDate)) {
      "yesterday, $hourTime"
    } else {
      "$time, $hourTime"
    }
  }

  /**
   * @param timeStamp1
   * @param timeStamp2
   * @return true if both timestamps fall on the same date
   */
  @JvmStatic
  fun isDatesAreSame(timeStamp1: Long, timeStamp2: Long): Boolean {
    return try {
      // Each value is divided by 1000 and passed as a Number of milliseconds; only the yyyy/MM/dd
      // strings are compared, and any exception gives false.
      val date1 = commonDateFormat!!.format(
          timeStamp1 / 1000
      )
      val date2 = commonDateFormat!!.format(
          timeStamp2 / 1000
      )
      date1 == date2
    } catch (e: Exception) {
      false
    }
  }

  @JvmStatic
  fun getLastSeenTime(context: Context, lastSeen: Long, isPresenceChanged: Boolean): String {
    return when {
      // −1 means no last-seen value and gives an empty string; 0 with no presence change means the
      // user is shown as "Online".
      lastSeen == -1L -> {
        EMPTY_TIME
      }
      (lastSeen == 0L && !isPresenceChanged) -> {
        "Online"
      }
      else -> {
        //Calculate last seen time from current time
        val calendar = Calendar.getInstance()
        // lastSeen is taken as seconds before now and narrowed to Int before being subtracted.
        calendar.add(Calendar.SECOND, (-(lastSeen)).toInt())
        //convert to milliseconds
        val calendarTime = calendar.timeInMillis
        val relativeTimeSpanString =
          DateUtils.getRelativeTimeSpanString(context, calendarTime, true).toString()
        val actualTime: String
        // DateUtils wording for the relative span decides the branch; text containing "at" is
        // rebuilt from all but its last two characters plus those two characters.
        if (relativeTimeSpanString.contains("at")) {
          val amplifier = relativeTimeSpanString.substring(relativeTimeSpanString.length - 2)
          actualTime = relativeTimeSpanString.substring(
              0,
              relativeTimeSpanString.length - 2
          ) + amplifier
        } else if (isYesterday(calendar.time)) {
          actualTime = "on Yesterday"
        } else {
          actualTime = relativeTimeSpanString
        }
        // The chosen text is inserted into the fly_info_status_last_seen string resource.
        return String.format(context.getString(R.string.fly_info_status_last_seen),
            actualTime)
      }
    }
  }

  /**
   * Gets the the timestamp as string date
   *
   * @param timeStamp
   * @return date
   */
  @JvmStatic
  fun getDateFromTimestamp(timeStamp: Long): String {
    // The timestamp is divided by 1000 before use, and a new "MMMM dd, yyyy" formatter is built on
    // every call rather than cached.
    val now = Date(timeStamp / 1000)
    val dateFormat: SimpleDateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
    return dateFormat.format(now.getTime())
  }

}
