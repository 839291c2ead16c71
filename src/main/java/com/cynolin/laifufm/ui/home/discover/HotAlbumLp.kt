/*
 * A parcelable launch parameter with no state that draws HotAlbumScreen. It writes one int to the
 * parcel and reads one back when recreated.
 */
package com.cynolin.laifufm.ui.home.discover

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.cynolin.laifufm.ui.widget.ComposeLp
import discover.HotAlbumScreen

class HotAlbumLp : ComposeLp {

    @Composable
    override fun CreateComposeView() {
        HotAlbumScreen()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The int carries no data, but createFromParcel reads it back, so both sides must keep
        // exactly one int in step.
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HotAlbumLp> = object : Parcelable.Creator<HotAlbumLp> {
            override fun createFromParcel(source: Parcel): HotAlbumLp {
                // The value is discarded, and each read returns a new, empty HotAlbumLp.
                source.readInt()
                return HotAlbumLp()
            }

            override fun newArray(size: Int): Array<HotAlbumLp?> {
                return arrayOfNulls(size)
            }
        }
    }
}
