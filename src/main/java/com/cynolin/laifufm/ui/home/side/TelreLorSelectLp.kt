/*
 * Opens the subtitle selection screen with some subtitles preselected. Only the selection criteria
 * are parceled, as two size-prefixed lists. The subtitle list itself is fetched from the player's
 * last snapshot each time the view is composed.
 */
package com.cynolin.laifufm.ui.home.side

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import app.telrelor.TelreLorSelectScreen
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.widget.ComposeLp

class TelreLorSelectLp(
    val initialSelectedIndices: List<Int> = emptyList(),
    val initialSelectedSubtitleStarts: List<Long> = emptyList(),
) : ComposeLp {

    override val useDefaultStyle: Boolean
        get() = false

    @Composable
    override fun CreateComposeView() {
        // Falls back to an empty list when there is no player instance or snapshot.
        val subtitles = LfExoPlayerManager.getInstance()?.lastSnapshot?.sentences.orEmpty()
        TelreLorSelectScreen(
            subtitles,
            subtitles.filterIndexed { i, it -> i in initialSelectedIndices && it.start in initialSelectedSubtitleStarts },
        )
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(initialSelectedIndices.size)
        initialSelectedIndices.forEach(dest::writeInt)
        dest.writeInt(initialSelectedSubtitleStarts.size)
        initialSelectedSubtitleStarts.forEach(dest::writeLong)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TelreLorSelectLp> {
            override fun createFromParcel(parcel: Parcel): TelreLorSelectLp = TelreLorSelectLp(
                initialSelectedIndices = List(parcel.readInt()) { parcel.readInt() },
                initialSelectedSubtitleStarts = List(parcel.readInt()) { parcel.readLong() }
            )

            override fun newArray(size: Int): Array<TelreLorSelectLp?> {
                return arrayOfNulls(size)
            }
        }
    }
}
