package com.cynolin.laifufm.ui.custom

import android.os.Parcel
import android.os.Parcelable
import com.cynolin.laifufm.util.PageMeta1
import com.github.dravedor.utils.ext.LaunchParams

class CustomHostLp(
    val meta: PageMeta1?,
    val selectLp: SelectHostLp?
) : LaunchParams {
    /**
     * With no meta, launching with this opens the host list.
     */
    constructor(selectHostLp: SelectHostLp) : this(null, selectHostLp)
    override fun describeContents(): Int = 0

    /**
     * Each part is written as an int flag, then that object's own parcel data. The order is meta,
     * then selectLp, and it must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (meta == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            meta.writeToParcel(dest, flags)
        }
        if (selectLp == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            selectLp.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<CustomHostLp> {
        override fun createFromParcel(source: Parcel): CustomHostLp {
            // The nested creators read exactly what each object's writeToParcel wrote, with
            // arguments evaluated left to right.
            return CustomHostLp(
                if (source.readInt() == 0) null else PageMeta1.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else SelectHostLp.CREATOR.createFromParcel(source)
            )
        }

        override fun newArray(size: Int): Array<CustomHostLp?> {
            return arrayOfNulls(size)
        }
    }
}
