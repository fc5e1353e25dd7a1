/*
 * Formats epoch milliseconds as local date-time text. split shifts the time by the default zone's
 * offset, turns the day count into a calendar date with integer arithmetic, and every public
 * format builds on its result.
 */
package app.session

import java.util.TimeZone

/**
 * 毫秒时间戳按本地时区格式化为日期时间文本。
 */
object TimeFormatter {

    /** "yyyy-MM-dd HH:mm" */
    fun format(ms: Long): String {
        val t = split(ms)
        return "${formatDay(ms)} ${t.hh}:${t.mi}"
    }

    /** 与 format 相同 */
    fun formatTime(ms: Long): String = format(ms)

    /** "yyyy-MM-dd HH:mm:ss" */
    fun formatMillis(ms: Long): String = "${format(ms)}:${split(ms).ss}"

    /** "yyyy-MM-dd"，用作按天分组的键 */
    fun formatDay(ms: Long): String {
        val t = split(ms)
        return "${t.year}-${pad(t.month)}-${pad(t.day)}"
    }

    private fun pad(v: Long): String = v.toString().padStart(2, '0')

    /** 拆成年月日与两位的时分秒 */
    private fun split(ms: Long): Quintuple {
        val local = ms + TimeZone.getDefault().getOffset(ms)
        // Floor division keeps times before 1970 correct. A local time of -1 gives day -1 and
        // second 86399, which prints as 23:59:59.
        val days = Math.floorDiv(local, 86_400_000L)
        val secOfDay = Math.floorMod(local, 86_400_000L) / 1000
        // 由 1970-01-01 起的天数换算公历年月日
        val z = days + 719_468
        val era = Math.floorDiv(z, 146_097L)
        val doe = z - era * 146_097
        val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val day = doy - (153 * mp + 2) / 5 + 1
        // Months are counted from March, so mp 10 and 11 become January and February and belong to
        // the next year. With ms 0 in UTC, mp is 10 and day is 1, which gives 1970-01-01.
        val month = if (mp < 10) mp + 3 else mp - 9
        val year = yoe + era * 400 + if (month <= 2) 1 else 0
        return Quintuple(
            year, month, day,
            pad(secOfDay / 3600), pad(secOfDay / 60 % 60), pad(secOfDay % 60),
        )
    }
}
