/*
 * A Parcelable launch-parameter wrapper that carries one ComposeLp, which ComposeAct reads back.
 * The parcel holds only the wrapped value, and CREATOR restores it using this class's class
 * loader.
 */
package com.cynolin.laifufm.ui.widget

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class ComposeActLp(lp: ComposeLp) : LaunchParams {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComposeActLp> {
            override fun newArray(size: Int): Array<ComposeActLp?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): ComposeActLp {
                // The !! throws NullPointerException if the parcel yields null.
                return ComposeActLp(source.readParcelable(ComposeActLp::class.java.getClassLoader())!!)
            }

        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(lp, flags)
    }

    val lp = lp
}
