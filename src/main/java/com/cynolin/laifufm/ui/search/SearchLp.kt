/*
 * Launch parameters for the search screen, holding two flags that are written to and read from a
 * Parcel as ints in a fixed order.
 */
package com.cynolin.laifufm.ui.search

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class SearchLp(
    val recommendEnabled: Boolean,
    val historyEnabled: Boolean = true
) : LaunchParams {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // Booleans are stored as 1 or 0, so SearchLp(false) writes 0 then 1, because
            // historyEnabled defaults to true.
            writeInt(if (recommendEnabled) 1 else 0)
            writeInt(if (historyEnabled) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    object SearchLpCreator : Parcelable.Creator<SearchLp> {

        override fun createFromParcel(parcel: Parcel): SearchLp {
            return parcel.run {
                // Reads must follow the write order, and any nonzero int counts as true.
                SearchLp(
                    readInt() != 0,
                    readInt() != 0
                )
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<SearchLp>(size)

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SearchLp> = SearchLpCreator

    }

}
