/*
 * Launch parameters with no data that render the subscription program list with a null product id.
 * Their parcel form is a single int marker.
 */
package com.cynolin.laifufm.ui.home.subscribe

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import app.ui.subscribe.SubscribeProgramsList
import com.cynolin.laifufm.ui.widget.ComposeLp

class SubscribeThirdLp : ComposeLp {

    @Composable
    override fun CreateComposeView() {
        SubscribeProgramsList(null)
    }

    class ParcelCreator : Parcelable.Creator<SubscribeThirdLp> {
        override fun createFromParcel(parcel: Parcel): SubscribeThirdLp {
            // The int is read and discarded so that reading consumes exactly the one int written
            // by writeToParcel.
            parcel.readInt()
            return SubscribeThirdLp()
        }

        override fun newArray(size: Int): Array<SubscribeThirdLp?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubscribeThirdLp> = ParcelCreator()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int = 0
}
