package com.cynolin.laifufm.ui.custom

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class SelectHostLp(
    val micEnabled: Boolean,
    val autoStart: Boolean = false
) : LaunchParams {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans are written as 1 or 0 in the order micEnabled, then autoStart. Any nonzero int
        // reads back as true.
        dest.writeInt(if (micEnabled) 1 else 0)
        dest.writeInt(if (autoStart) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<SelectHostLp> {
        override fun createFromParcel(source: Parcel): SelectHostLp {
            return SelectHostLp(source.readInt() != 0, source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<SelectHostLp?> {
            return arrayOfNulls(size)
        }
    }
}
