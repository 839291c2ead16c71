/*
 * Wraps a single ShareInfo as launch parameters. The parcel holds only ShareInfo's own data,
 * written by its writeToParcel and read back through the creator that kotlinx.parcelize provides
 * for ShareInfo.
 */
package com.cynolin.laifufm.ui.home.side

import android.os.Parcel
import android.os.Parcelable
import com.cynolin.laifufm.util.ShareInfo
import kotlinx.parcelize.parcelableCreator
import com.github.dravedor.utils.ext.LaunchParams

class ShareDialogNewYearLp(
    val shareInfo: ShareInfo,
) : LaunchParams {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        shareInfo.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareDialogNewYearLp> {
            override fun createFromParcel(source: Parcel) = ShareDialogNewYearLp(
                parcelableCreator<ShareInfo>().createFromParcel(source),
            )
            override fun newArray(size: Int) = arrayOfNulls<ShareDialogNewYearLp>(size)
        }
    }
}
