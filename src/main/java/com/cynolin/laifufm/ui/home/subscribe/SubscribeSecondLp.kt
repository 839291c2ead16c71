/*
 * Launch parameters that carry one product id, render the subscription program list for that
 * product in Compose, and go through a Parcel as a single long.
 */
package com.cynolin.laifufm.ui.home.subscribe

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import app.ui.subscribe.SubscribeProgramsList
import com.cynolin.laifufm.ui.widget.ComposeLp

class SubscribeSecondLp(
    @JvmField val productId: Long,
) : ComposeLp {

    @Composable
    override fun CreateComposeView() {
        SubscribeProgramsList(productId)
    }

    class ParcelCreator : Parcelable.Creator<SubscribeSecondLp> {
        override fun createFromParcel(parcel: Parcel): SubscribeSecondLp {
            // Reads the one long that writeToParcel writes, so both must keep the same order and
            // type.
            return SubscribeSecondLp(parcel.readLong())
        }

        override fun newArray(size: Int): Array<SubscribeSecondLp?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubscribeSecondLp> = ParcelCreator()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(productId)
    }

    override fun describeContents(): Int = 0
}
