/*
 * Launch parameters for editing the profile's name, holding no data; it parcels as one placeholder
 * int and restores as this same object.
 */
package com.cynolin.laifufm.ui.sidebar

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object ProfileEditNameLp : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    object ProfileEditNameLpCreator : Parcelable.Creator<ProfileEditNameLp> {

        override fun createFromParcel(parcel: Parcel): ProfileEditNameLp {
            // Skips past the placeholder so that reads after this one start where writeToParcel
            // stopped.
            parcel.readInt()
            return ProfileEditNameLp
        }

        override fun newArray(size: Int): Array<ProfileEditNameLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<ProfileEditNameLp> = ProfileEditNameLpCreator


}
