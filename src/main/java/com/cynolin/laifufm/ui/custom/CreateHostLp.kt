package com.cynolin.laifufm.ui.custom

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class CreateHostLp(
    val hostId: Long?,
    val roomId: Long? = null,
) : LaunchParams {
    override fun describeContents(): Int = 0

    /**
     * Each nullable Long is written as an int flag (0 = null, 1 = present), followed by the value
     * only when present. The order is hostId, then roomId.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (hostId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(hostId)
        }

        if (roomId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(roomId)
        }
    }

    companion object CREATOR : Parcelable.Creator<CreateHostLp> {
        override fun createFromParcel(source: Parcel): CreateHostLp {
            // Arguments are evaluated left to right, so the first flag and value pair is hostId
            // and the second is roomId, matching writeToParcel.
            return CreateHostLp(
                if (source.readInt() == 0) null else source.readLong(),
                if (source.readInt() == 0) null else source.readLong(),
            )
        }

        override fun newArray(size: Int): Array<CreateHostLp?> {
            return arrayOfNulls(size)
        }
    }
}
