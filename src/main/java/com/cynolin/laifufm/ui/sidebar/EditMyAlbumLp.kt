/*
 * Carries an album's id, name, intro and cover string to the album editing screen, flattening them
 * into a Parcel as one long followed by three strings.
 */
package com.cynolin.laifufm.ui.sidebar

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class EditMyAlbumLp(
    val albumId: Long,
    val albumName: String,
    val albumIntro: String,
    val albumCover: String
) : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // createFromParcel reads back in this exact order, so adding or moving a field needs
            // the same change there.
            writeLong(albumId)
            writeString(albumName)
            writeString(albumIntro)
            writeString(albumCover)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    object EditMyAlbumLpCreator : Parcelable.Creator<EditMyAlbumLp> {

        override fun createFromParcel(parcel: Parcel): EditMyAlbumLp {
            return parcel.run {
                // Each non-null assertion throws if a null string is read; the non-null
                // constructor parameters mean writeToParcel never writes one.
                EditMyAlbumLp(
                    readLong(),
                    readString()!!,
                    readString()!!,
                    readString()!!,
                )
            }
        }

        override fun newArray(size: Int): Array<out EditMyAlbumLp?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<EditMyAlbumLp> = EditMyAlbumLpCreator

    }

}
