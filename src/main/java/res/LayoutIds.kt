package res

import com.cynolin.laifufm.R

/** The app's layout resources under the names the code uses. */
object LayoutIds {
    @JvmField val audioWaveLayout = R.layout.audio_wave_layout
    @JvmField val itemAlbumCard = R.layout.item_album_card
    @JvmField val itemAlbumSub = R.layout.item_album_sub
    @JvmField val itemHomeCard = R.layout.item_home_card
    @JvmField val itemHost = R.layout.item_host
    @JvmField val playCardLayout = R.layout.play_card_layout
    @JvmField val scrollContentLayout = R.layout.scroll_content_layout
}
