/*
 * Launch parameters for the about screen that hold no data; because it is a single object, every
 * parcel round trip yields this same instance.
 */
package com.cynolin.laifufm.ui.setting

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object AboutLp : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    object AboutLpCreator : Parcelable.Creator<AboutLp> {

        override fun createFromParcel(parcel: Parcel): AboutLp {
            // Consumes the placeholder int without checking it, keeping the parcel aligned for
            // later reads.
            parcel.readInt()
            return AboutLp
        }

        override fun newArray(size: Int): Array<AboutLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<AboutLp> = AboutLpCreator

}
