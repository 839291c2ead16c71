/*
 * A singleton Compose page that shows CoffeeDialogScreen with swiping turned off. It is Parcelable
 * by hand: writing stores one int, and restoring reads that int back and returns the same object,
 * so no state travels.
 */
package com.cynolin.laifufm.ui.home.side

import androidx.compose.runtime.Composable
import com.cynolin.laifufm.ui.widget.ComposeLp
import app.telrelor.CoffeeDialogScreen

object CoffeeDialogLp : ComposeLp {
    override fun isSwipeEnabled(): Boolean = false

    @Composable
    override fun CreateComposeView() = CoffeeDialogScreen()

    @JvmField
    val CREATOR: android.os.Parcelable.Creator<CoffeeDialogLp> = ParcelCreator()

    class ParcelCreator : android.os.Parcelable.Creator<CoffeeDialogLp> {
        override fun createFromParcel(parcel: android.os.Parcel): CoffeeDialogLp {
            // Reads the int that writeToParcel wrote so the parcel position stays in step; its
            // value is ignored.
            parcel.readInt()
            return CoffeeDialogLp
        }
        override fun newArray(size: Int): Array<CoffeeDialogLp?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
