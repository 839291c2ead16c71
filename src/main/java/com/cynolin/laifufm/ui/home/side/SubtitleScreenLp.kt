/*
 * A stateless singleton whose Compose content is SubtitleScreen.
 */
package com.cynolin.laifufm.ui.home.side

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import app.telrelor.SubtitleScreen
import com.cynolin.laifufm.ui.widget.ComposeLp

object SubtitleScreenLp : ComposeLp {
    @Composable
    override fun CreateComposeView() {
        SubtitleScreen()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only one int is written, and createFromParcel reads and discards it so reads and writes
        // stay balanced.
        dest.writeInt(1)
    }

    @JvmField
    val CREATOR = object : Parcelable.Creator<SubtitleScreenLp> {
        // Returns the existing object, so unparceling never creates a second instance.
        override fun createFromParcel(parcel: Parcel): SubtitleScreenLp = SubtitleScreenLp.also {
            parcel.readInt()
        }

        override fun newArray(size: Int): Array<SubtitleScreenLp?> {
            return arrayOfNulls(size)
        }
    }
}
