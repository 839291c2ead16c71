/*
 * Launch parameters for the extra settings screen with no fields; a single placeholder int is its
 * whole parcel form, and restoring returns this object.
 */
package com.cynolin.laifufm.ui.setting

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object MoreSettingLp : LaunchParams {

    object MoreSettingLpCreator : Parcelable.Creator<MoreSettingLp> {

        override fun createFromParcel(parcel: Parcel): MoreSettingLp {
            // Reads and discards the placeholder, so a parcel holding more values stays aligned
            // for the next reader.
            parcel.readInt()
            return MoreSettingLp
        }

        override fun newArray(size: Int): Array<MoreSettingLp?> {
            return arrayOfNulls(size)
        }

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }


    @JvmField
    val CREATOR: Parcelable.Creator<MoreSettingLp> = MoreSettingLpCreator

}
