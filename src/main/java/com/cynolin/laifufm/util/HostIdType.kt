/*
 * Parcelable pair of host id and host type, written and read by hand.
 */
package com.cynolin.laifufm.util

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
class HostIdType(
    val hostId: Long,
    val hostType: Int
) : Parcelable {

    /**
     * Writes the long and then the int; createFromParcel reads them back in this same order, so
     * both must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(hostId)
        parcel.writeInt(hostType)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<HostIdType> {
            override fun createFromParcel(parcel: Parcel): HostIdType = HostIdType(parcel.readLong(), parcel.readInt())
            override fun newArray(size: Int): Array<HostIdType?> = arrayOfNulls(size)
        }
    }
}
