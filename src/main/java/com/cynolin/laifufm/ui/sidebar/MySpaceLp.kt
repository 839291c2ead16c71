/*
 * Launch parameters that also draw their own screen: CreateComposeView renders mySpaceScreen, and
 * SidebarPage.MyRadio wraps this object in ComposeLpWrap to build its Fragment.
 */
package com.cynolin.laifufm.ui.sidebar

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.runtime.Composable
import app.home2.mySpaceScreen
import com.cynolin.laifufm.ui.widget.ComposeLp

object MySpaceLp : ComposeLp {

    @Composable
    override fun CreateComposeView() {
        mySpaceScreen()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }


    /**
     * A class rather than an object, so CREATOR holds the one instance made at initialization; it
     * drops the placeholder int and returns the singleton.
     */
    class MySpaceLpCreator : Parcelable.Creator<MySpaceLp> {

        override fun createFromParcel(
            parcel: Parcel
        ): MySpaceLp {
            parcel.readInt()
            return MySpaceLp
        }

        override fun newArray(size: Int): Array<MySpaceLp?> {
            return arrayOfNulls(size)
        }

    }

    @JvmField
    val CREATOR: Parcelable.Creator<MySpaceLp> = MySpaceLpCreator()

}
