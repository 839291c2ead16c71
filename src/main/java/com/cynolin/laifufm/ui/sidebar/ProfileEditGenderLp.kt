/*
 * Launch parameters for editing the profile's gender, holding no data; the object is its own
 * parcelled value, so every restore returns this same instance.
 */
package com.cynolin.laifufm.ui.sidebar

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object ProfileEditGenderLp : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
    override fun describeContents(): Int {
        return 0
    }

    object ProfileEditGenderLpCreator : Parcelable.Creator<ProfileEditGenderLp> {

        override fun createFromParcel(parcel: Parcel): ProfileEditGenderLp {
            // Consumes the placeholder int written by writeToParcel without checking it.
            parcel.readInt()
            return ProfileEditGenderLp
        }

        override fun newArray(size: Int): Array<ProfileEditGenderLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<ProfileEditGenderLp> = ProfileEditGenderLpCreator

}
