/*
 * Data-free launch parameters for phone login, kept as one shared object. Outside code cannot
 * construct it, and createFromParcel hands back the companion instance once it has consumed the
 * lone int that writeToParcel puts in the parcel.
 */
package com.cynolin.laifufm.ui.login

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class LoginPhoneLp private constructor() : LaunchParams {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class ParcelCreator : Parcelable.Creator<LoginPhoneLp> {
        override fun createFromParcel(parcel: Parcel): LoginPhoneLp {
            parcel.readInt() // consume placeholder
            return instance
        }

        override fun newArray(size: Int): Array<LoginPhoneLp?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val instance = LoginPhoneLp()

        @JvmField
        val CREATOR: Parcelable.Creator<LoginPhoneLp> = ParcelCreator()
    }
}
