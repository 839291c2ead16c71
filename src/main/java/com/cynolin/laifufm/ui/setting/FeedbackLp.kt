/*
 * Data-free launch parameters for the feedback screen; parcelling stores a placeholder int, and
 * restoring hands back this same object.
 */
package com.cynolin.laifufm.ui.setting

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

object FeedbackLp : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    object FeedbackLpCreator : Parcelable.Creator<FeedbackLp> {

        override fun createFromParcel(parcel: Parcel): FeedbackLp {
            // Drops the placeholder so the parcel is left just past what writeToParcel wrote.
            parcel.readInt()
            return FeedbackLp
        }

        override fun newArray(size: Int): Array<FeedbackLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<FeedbackLp> = FeedbackLpCreator

}
