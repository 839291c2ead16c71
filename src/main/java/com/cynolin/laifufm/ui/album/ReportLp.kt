/*
 * Carries a single report id as Parcelable launch parameters: writeToParcel writes the long, and
 * CREATOR reads it back into a new ReportLp.
 */
package com.cynolin.laifufm.ui.album

import android.os.Parcel
import android.os.Parcelable
import com.github.dravedor.utils.ext.LaunchParams

class ReportLp(val reportId : Long) : LaunchParams{
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(reportId)
    }

    companion object CREATOR : Parcelable.Creator<ReportLp> {
        override fun createFromParcel(parcel: Parcel): ReportLp {
            // Reads must mirror the writes in order and type.
            return ReportLp(parcel.readLong())
        }

        override fun newArray(size: Int): Array<ReportLp?> {
            return arrayOfNulls(size)
        }
    }

}
