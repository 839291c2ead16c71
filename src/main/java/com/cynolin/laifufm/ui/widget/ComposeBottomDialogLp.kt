/*
 * A Parcelable launch-parameter wrapper around one ComposeLp, built the same way as ComposeActLp.
 * writeToParcel stores only the wrapped value, and CREATOR rebuilds the wrapper from it using this
 * class's class loader.
 */
package com.cynolin.laifufm.ui.widget

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class ComposeBottomDialogLp(lp: ComposeLp) : LaunchParams {
    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<ComposeBottomDialogLp> {
                override fun newArray(size: Int): Array<ComposeBottomDialogLp?> = arrayOfNulls(size)

                override fun createFromParcel(source: Parcel): ComposeBottomDialogLp {
                    // This must read exactly the one Parcelable that writeToParcel wrote, or later
                    // reads from the parcel shift.
                    return ComposeBottomDialogLp(
                        source.readParcelable(ComposeBottomDialogLp::class.java.getClassLoader())!!
                    )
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
