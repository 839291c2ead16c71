package app.api

import com.cynolin.laifufm.ui.voice.LfExoPlayerManager.PlaybackState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Item of a [ClicklogRequest].
 */
@Serializable
@SerialName("com.cynolin.laifufm.api.ClicklogItem")
data class ClicklogItem(
    val no: Long,
    var timestamp: Long = 0L,
    var userid: Long? = null,
    val programid: String? = null,
    val progress: Long? = null, // 单位：秒
    var fulllength: Long? = null, // 单位：秒
    var playbackSpeed: Float? = null,
    val success: Int? = null,
    var type: Int? = null,
    val albumid: String? = null,
    var from: Int? = null,
    val errorMsg: String? = null,
    var content: String? = null,
) {
    // 由当前播放状态构建
    constructor(
        no: Long,
        item: PlaybackState,
    ) : this(
        no = no,
        timestamp = 0L,
        userid = null,

        programid = item.recommend.programId.toString(),
        // 毫秒转换为秒
        progress = item.positionMs / 1000L,

        // 毫秒转换为秒
        fulllength = item.recommend.programTimeLength / 1000L,

        playbackSpeed = item.speed,

        success = null,
        type = null,
        albumid = null,
        from = null,
        errorMsg = null,
        content = null
    )
}
