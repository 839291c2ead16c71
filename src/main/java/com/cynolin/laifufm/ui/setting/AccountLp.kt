/*
 * Data-free launch parameters for the account screen, kept as a single object so that restoring
 * from a parcel never creates a second instance.
 */
package com.cynolin.laifufm.ui.setting

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object AccountLp : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    object AccountLpCreator : Parcelable.Creator<AccountLp> {

        override fun createFromParcel(parcel: Parcel): AccountLp {
            // Reads back the placeholder 1 without checking it, keeping the parcel position in
            // step with writeToParcel.
            parcel.readInt()
            return AccountLp
        }

        override fun newArray(size: Int): Array<AccountLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<AccountLp> = AccountLpCreator

}
