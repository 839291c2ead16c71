/*
 * Carries optional ids, a flag and two HostIdType values for the share dialog through a Parcel.
 * Each nullable field is written as an int presence marker: 0 for null, or 1 followed by the
 * value. CREATOR reads the markers and values back in the same field order.
 */
package com.cynolin.laifufm.ui.home.side

import android.os.Parcel
import android.os.Parcelable
import com.cynolin.laifufm.util.HostIdType
import com.github.dravedor.utils.ext.LaunchParams

class ShareDialogLp(
    val primaryId: Long? = null,
    val secondaryId: Long? = null,
    val flag: Boolean? = null,
    val primaryType: HostIdType? = null,
    val secondaryType: HostIdType? = null,
) : LaunchParams {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (primaryId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(primaryId)
        }
        if (secondaryId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(secondaryId)
        }
        if (flag == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The Boolean travels as an int, 1 for true and 0 for false; the reader treats any
            // nonzero value as true.
            dest.writeInt(if (flag) 1 else 0)
        }
        if (primaryType == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            primaryType.writeToParcel(dest, flags)
        }
        if (secondaryType == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            secondaryType.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareDialogLp> {
            // Constructor arguments are evaluated left to right, so the reads follow the write
            // order. For example, primaryId 5 with everything else null is read as marker 1, long
            // 5, then four 0 markers.
            override fun createFromParcel(source: Parcel) = ShareDialogLp(
                if (source.readInt() == 0) null else source.readLong(),
                if (source.readInt() == 0) null else source.readLong(),
                if (source.readInt() == 0) null else (0 != source.readInt()),
                if (source.readInt() == 0) null else HostIdType.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else HostIdType.CREATOR.createFromParcel(source),
            )
            override fun newArray(size: Int) = arrayOfNulls<ShareDialogLp>(size)
        }
    }
}
