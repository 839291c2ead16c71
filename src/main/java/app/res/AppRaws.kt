package app.res

import com.cynolin.laifufm.R

/** The app's raw resources under the names the code uses. */
object AppRaws {
    @JvmField val hostAvatar = R.raw.host_avatar
    @JvmField val tencent_login_video = R.raw.tencent_login_video
    @JvmField val voicePlaying = R.raw.voice_playing
}
