/*
 * Bundles share content with the share dialog's parameters so both travel in one Parcel.
 * writeToParcel writes ShareInfo first and ShareDialogLp second, and CREATOR reads them back in
 * that same order. Swapping the order on either side would misread the bytes.
 */
package com.cynolin.laifufm.ui.home.side

import android.os.Parcel
import android.os.Parcelable
import com.cynolin.laifufm.util.ShareInfo
import kotlinx.parcelize.parcelableCreator
import com.github.dravedor.utils.ext.LaunchParams

class ShareDialog2Lp(
    val shareInfo: ShareInfo,
    val lp: ShareDialogLp
) : LaunchParams {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        shareInfo.writeToParcel(dest, flags)
        lp.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShareDialog2Lp> {
            override fun createFromParcel(source: Parcel) = ShareDialog2Lp(
                parcelableCreator<ShareInfo>().createFromParcel(source),
                ShareDialogLp.CREATOR.createFromParcel(source)
            )
            override fun newArray(size: Int) = arrayOfNulls<ShareDialog2Lp>(size)
        }
    }
}
