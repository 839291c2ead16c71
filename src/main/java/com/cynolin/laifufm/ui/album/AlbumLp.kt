/*
 * Parcelable launch parameters for an album page: an id string, an enabled flag, an index and an
 * optional favorite flag. The Long-id constructors convert the id to a string. writeToParcel and
 * CREATOR must keep the same field order. The nullable favorite is written as a presence int,
 * followed by its value only when present.
 */
package com.cynolin.laifufm.ui.album

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

/**
 * Launch parameters for opening an album page.
 */
class AlbumLp(
    val albumId: String,
    val enabled: Boolean,
    val index: Int,
    val favorite: Boolean? = null
) : LaunchParams {

    /**
     * Long ids are stored as decimal strings, for example 42L becomes "42"; favorite is left null.
     */
    constructor(albumId: Long, enabled: Boolean, index: Int) : this(
        albumId.toString(),
        enabled,
        index,
        null
    )

    constructor(albumId: Long, enabled: Boolean, index: Int, favorite: Boolean?) : this(
        albumId.toString(),
        enabled,
        index,
        favorite
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(albumId)
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(index)
        val favoriteValue = favorite
        // Examples: null writes 0; true writes 1 then 1; false writes 1 then 0.
        if (favoriteValue == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (favoriteValue) 1 else 0)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AlbumLp> {
            // albumId is non-null, so the string is always present. The favorite value int is read
            // only when the presence int is non-zero, matching writeToParcel.
            override fun createFromParcel(parcel: Parcel): AlbumLp = AlbumLp(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
            override fun newArray(size: Int): Array<AlbumLp?> = arrayOfNulls(size)
        }
    }
}
