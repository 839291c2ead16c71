/*
 * A parcelable launch parameter that carries a SecondPageParam and draws DiscoverSecondListScreen,
 * passing itself as the argument. The parcel holds only the param's own fields, and CREATOR
 * rebuilds them with the parcelize creator, so the write and read formats must stay matched.
 */
package com.cynolin.laifufm.ui.home.discover

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import com.cynolin.laifufm.ui.widget.ComposeLp
import com.cynolin.laifufm.util.SecondPageParam
import kotlinx.parcelize.parcelableCreator
import screen.DiscoverSecondListScreen

class DiscoverSecondListLp(
    val pageParam: SecondPageParam
) : ComposeLp {

    @Composable
    override fun CreateComposeView() {
        DiscoverSecondListScreen(this)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Nothing besides pageParam is written, so fields added to this class would be lost across
        // parceling.
        pageParam.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscoverSecondListLp> = object : Parcelable.Creator<DiscoverSecondListLp> {
            override fun createFromParcel(source: Parcel): DiscoverSecondListLp {
                // Reads from the current parcel position, matching the single write in
                // writeToParcel.
                return DiscoverSecondListLp(parcelableCreator<SecondPageParam>().createFromParcel(source))
            }

            override fun newArray(size: Int): Array<DiscoverSecondListLp?> {
                return arrayOfNulls(size)
            }
        }
    }
}
