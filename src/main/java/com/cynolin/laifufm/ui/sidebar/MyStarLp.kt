package com.cynolin.laifufm.ui.sidebar

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

/**
 * Launch parameters for the starred list with one flag, parcelled as an int; because it is a data
 * class, two instances with the same flag are equal.
 */
data class MyStarLp(
    val suppressGlobalPagingLoading: Boolean,
) : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (suppressGlobalPagingLoading) 1 else 0)
    }

    override fun describeContents() = 0

    object MyStarLpCreator : Parcelable.Creator<MyStarLp> {

        override fun createFromParcel(parcel: Parcel): MyStarLp {
            // Any nonzero int restores true, matching the 1 written above.
            return MyStarLp(parcel.readInt() != 0)
        }

        override fun newArray(size: Int) = arrayOfNulls<MyStarLp>(size)

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MyStarLp> = MyStarLpCreator

    }

}
