/*
 * Date helpers for plan time: they parse the server format, take whole minutes between two times,
 * and format seconds, so 90061 becomes 1天1小时1分钟1秒.
 */
package com.example.netpas.utils

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object SystemUtils {

    /** yyyy-MM-dd HH:mm:ss 转时间 */
    fun stringToDate(time: String): LocalDateTime =
        LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /** end 距 start 的整分钟数，已过期为负 */
    fun dateDifferenceToMinute(end: LocalDateTime, start: LocalDateTime) = Duration.between(start, end).toMinutes()

    /** 秒数转 x天x小时x分钟x秒 */
    fun formatTimeText(seconds: Long) =
        "${seconds / 86400}天${seconds % 86400 / 3600}小时${seconds % 3600 / 60}分钟${seconds % 60}秒"
}
