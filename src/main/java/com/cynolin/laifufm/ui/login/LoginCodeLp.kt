/*
 * Launch parameters with no data, kept as one shared object. The private constructor leaves the
 * companion instance as the only object, and unparcelling returns that same instance after reading
 * the single int marker that writeToParcel writes.
 */
package com.cynolin.laifufm.ui.login

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class LoginCodeLp private constructor() : LaunchParams {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeInt(1)
    }

    class ParcelCreator : Parcelable.Creator<LoginCodeLp> {
        override fun createFromParcel(parcel: Parcel): LoginCodeLp {
            parcel.readInt() // consume placeholder
            return instance
        }

        override fun newArray(size: Int): Array<LoginCodeLp?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val instance = LoginCodeLp()

        @JvmField
        val CREATOR: Parcelable.Creator<LoginCodeLp> = ParcelCreator()
    }
}
