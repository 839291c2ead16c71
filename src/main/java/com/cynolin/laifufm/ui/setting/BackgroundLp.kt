/*
 * Launch parameters for the background screen that carry no data; the object writes one
 * placeholder int, and restoring returns the same object.
 */
package com.cynolin.laifufm.ui.setting

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object BackgroundLp : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    object BackgroundLpCreator : Parcelable.Creator<BackgroundLp> {

        override fun createFromParcel(parcel: Parcel): BackgroundLp {
            // Must read exactly the one int written above, or later values in a shared parcel
            // would be read from the wrong position.
            parcel.readInt()
            return BackgroundLp
        }

        override fun newArray(size: Int): Array<BackgroundLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<BackgroundLp> = BackgroundLpCreator

}
