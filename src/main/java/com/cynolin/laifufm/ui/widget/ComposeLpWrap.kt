/*
 * A Parcelable launch-parameter wrapper holding one ComposeLp. The wrapped value is the only data
 * written to the parcel and read back through CREATOR.
 */
package com.cynolin.laifufm.ui.widget

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class ComposeLpWrap(lp: ComposeLp) : LaunchParams {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(lp, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComposeLpWrap> {
            override fun newArray(size: Int): Array<ComposeLpWrap?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): ComposeLpWrap {
                // The !! fails with NullPointerException if the parcel yields null.
                return ComposeLpWrap(source.readParcelable(ComposeLpWrap::class.java.getClassLoader())!!)
            }
        }
    }

    val lp = lp
}
