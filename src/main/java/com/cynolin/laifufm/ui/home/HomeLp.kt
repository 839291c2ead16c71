package com.cynolin.laifufm.ui.home

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

/** Launch params of a HomeFragment: the channel id whose cards it shows (0 = default channel). */
class HomeLp(val entry: Int) : LaunchParams {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(entry)
    }

    companion object CREATOR : Parcelable.Creator<HomeLp> {
        override fun createFromParcel(source: Parcel): HomeLp = HomeLp(source.readInt())

        override fun newArray(size: Int): Array<HomeLp?> = arrayOfNulls(size)
    }
}
