/*
 * Holds one recommended program for the home feed and derives display values from its raw fields.
 * These values are remaining and total minutes, a playback progress fraction, a privacy state
 * built from the ownership and visibility flags, and an update-time label. Playback reads only the
 * first audio's HLS URL. All durations and timestamps are treated as milliseconds. Several
 * properties are mutable vars that callers can change after construction.
 */
package com.cynolin.laifufm.util

import androidx.compose.runtime.Stable
import app.ui.PageId
import app.ui.ProgramInfo
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

@Stable
data class HomeRecommend(
    override val programId: Long,
    val programName: String,
    val tags: List<String>? = null,
    val albumId: Long,
    val albumName: String,
    val albumCover: String,
    val albumCoverThumbnail: String,
    val shownotes: String,
    val isLike: Boolean,
    val isCollect: Boolean,
    val isProgramDeleted: Boolean,
    val programTimeLength: Long,
    val programCurrentTime: Long,
    val speakerDataMap: Map<Long, HostInPlay>,
    val programAudios: List<RecommendAudio>,
    val sources: List<List<RecommendSource>>,
    val programTimePeriods: Map<String, List<Int>>?,
    val updateTime: Long = 0L,
    val showTime: String?,
    var showHint: Boolean? = null,
    val contentId: String?,
    val appCache: Int?,
    val displayMode: Int?,
    val contentIdEn: String?,
    val contentIdCn: String?,
    val programNotes: String? = null,
    val isEnProgram: Boolean?,
    var isTalviNix: Boolean?,
    val refers: List<Map<String, String>>?,
    val highlightsV2: Map<String, HighLightInfo>? = null,
    val subtitleUrl: String? = null,
    val openingDuration: Long = 0L,
    var subtitleObj: SubtitleObjWrap? = null,
    val renderShownotes: Boolean? = null,
    val isPersonalTechMcConfigurable: Boolean? = null,
    val showTimeInFeed: Boolean? = null,
    val splitedSubtitleUrl: String? = null,
    var subHomeObj: SubtitleObjWrap? = null,
    var rightUpCornerTitle: String? = null,
    var rightUpCornerProgramId: Long? = null,
    var isPublic: Boolean? = null,
    val isVisibilityConfigurable: Boolean? = null,
    val isOwnProgram: Boolean? = null,
    var isStreaming: Boolean? = null,
    var streamUrlAppend: List<String>? = null,
    private var fp: PageId? = null,
) : ProgramInfo {
    // Returns PageId.Home while the private backing field is null. Because fp is a constructor
    // parameter, the stored value takes part in equals and copy.
    var fromPage: PageId
        get() = fp ?: PageId.Home
        set(value) {
            fp = value
        }

    // Gives an empty string when programAudios is empty or its first entry yields null; later
    // entries are never consulted.
    val hlsUrl
        get() = programAudios.firstOrNull()?.hlsUrl ?: ""

    val playHls
        get() = hlsUrl.isNotBlank()

    // Goes negative when the current position exceeds the length; getProgramRemainMinute turns
    // that into 0.
    val programRemainTime: Long
        get() = programTimeLength - programCurrentTime

    // Truncates to whole minutes. For example, 150000 ms gives "剩2分钟", and any non-positive total
    // gives 0 minutes.
    fun getProgramRemainMinute(total: Long = programRemainTime): String {
        val m = if (total > 0) {
            TimeUnit.MILLISECONDS.toMinutes(total)
        } else {
            0L
        }
        return "剩${m}分钟"
    }

    // Uses the same truncation for the full length. For example, 3599000 ms gives "59分钟".
    val programTotalMinute: String
        get() {
            val m = if (programTimeLength > 0) {
                TimeUnit.MILLISECONDS.toMinutes(programTimeLength)
            } else {
                0L
            }
            return "${m}分钟"
        }

    // Keeps only the map's values, in the map's iteration order, and drops the keys; a null map
    // yields an empty list.
    override val timePeriods: List<List<Int>>
        get() {
            return programTimePeriods?.values?.map { it } ?: emptyList()
        }

    val isCoffee: Boolean
        get() {
            return albumId == 1000L || albumId == 1002L
        }

    // True only when the program is not owned and isPublic is explicitly false. A null visibility
    // counts as public.
    val isPrivate: Boolean
        get() {
            if (isOwnProgram == true) {
                return false
            }

            if (isPublic == null || isPublic == true) {
                return false
            }

            return true
        }

    val isOwnPrivate: Boolean
        get() {
            if (isOwnProgram == true) {
                if (isPublic != null && isPublic != true) {
                    return true
                }
            }
            return false
        }

    // When the program is owned and isPublic is null, isOwnPrivate, isOwnPublic and isPrivate are
    // all false.
    val isOwnPublic: Boolean
        get() {
            if (isOwnProgram == true) {
                if (isPublic != null && isPublic == true) {
                    return true
                }
            }
            return false
        }

    // For example, 30000 of 120000 gives 0.25. The result is clamped to 0..1, and a non-positive
    // length returns 0 instead of dividing.
    fun processPercent(time: Long = programCurrentTime): Float {
        return if (programTimeLength > 0) {
            (time.toFloat() / programTimeLength).coerceIn(0F, 1F)
        } else {
            0F
        }
    }

    fun getUniqueId(): String {
        return TODO()
    }

    // A non-blank showTime always wins. Otherwise updateTime is read as epoch milliseconds in the
    // system zone, and a missing or zero value gives an empty string.
    val updateTimeString: String
        get() {
            if (!showTime.isNullOrBlank()) {
                return showTime
            }

            if (updateTime <= 0) {
                return ""
            }

            val now = Instant.now().atZone(ZoneId.systemDefault())
            val time = Instant.ofEpochMilli(updateTime)
            val updateDate = time.atZone(ZoneId.systemDefault())
            val between = Duration.between(updateDate, now)
            // Anything under 60 minutes gives "刚刚", including update times in the future, whose
            // duration is negative.
            if (between.toMinutes() < 60) {
                return "刚刚"
            }

            val hours = between.toHours()
            // This branch covers 60 minutes up to just under 24 hours. For example, 150 minutes
            // gives "2小时前".
            if (hours in 1..23) {
                return "${hours}小时前"
            }

            // toDays truncates, so this covers 24 hours up to just under 8 days. For example, 30
            // hours gives "1天前".
            val days = between.toDays()
            if (days in 1..7) {
                return "${days}天前"
            }

            // 同一年
            if (updateDate.year == now.year) {
                // Prints the month and day, for example "03/15".
                return updateDate.format(format1)
            }

            // Dates from earlier years print as year.month, for example "2021.03".
            return updateDate.format(format2)
        }

    companion object {
        private val format1 = DateTimeFormatter.ofPattern("MM/dd")
        private val format2 = DateTimeFormatter.ofPattern("yyyy.MM")
    }
}
