/*
 * Album data model in which every field has a default, plus derived properties that are recomputed
 * on each read.
 */
package com.cynolin.laifufm.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 专辑
 */
data class AlbumInfo(
    val albumId: Long = 0,
    val albumCover: String = "",
    val albumCoverThumbnail: String = "",
    val albumName: String = "",
    val albumIntro: String = "",
    val isSubscribe: Boolean? = null,
    val updateTime: Long = 0,
    val subscribeTime: Long = 0,
    val list: List<HomeRecommend> = emptyList(),
    val hosts: List<HostInPlay>? = null,
    val creator: List<HostInPlay>? = null,
    val hasUpdate: Boolean? = false,
    val playCount: Int = 0,
    val lastPlayCount: Int = 0,
    val subscribeCount: Int = 0,
    val lastSubscribeCount: Int = 0,
    val type: Int? = 0,
) {
    val updateTimeString: String
        get() {
            // A zero or negative timestamp gives an empty string rather than a date in 1970.
            if (updateTime <= 0) return ""
            val instant = Instant.ofEpochMilli(updateTime)
            // Uses the device's current time zone, so one timestamp can show a different day on
            // different devices.
            val zoneId = ZoneId.systemDefault()
            val zonedDateTime = instant.atZone(zoneId)
            // The pattern prepends a literal prefix to a two-digit month and day, so a timestamp
            // on March 5 ends in "03/05".
            return zonedDateTime.format(DateTimeFormatter.ofPattern("更新时间：MM/dd"))
        }

    val isCoffee: Boolean
        get() {
            return albumId == 1000L || albumId == 1002L
        }

    val isMyAlbum: Boolean
        get() = type == 1
}
