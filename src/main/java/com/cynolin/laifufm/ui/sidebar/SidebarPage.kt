/*
 * Lists the sidebar destinations, each with a background color, a floatPlay flag and a factory for
 * its Fragment. Because the enum is itself launch parameters, a page can travel in a Parcel and be
 * restored by its constant name. Renaming a constant therefore breaks restoring saved state, but
 * reordering the constants does not.
 */
package com.cynolin.laifufm.ui.sidebar

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.home2.AlbumListFragment
import app.home2.HomeFragment
import app.home2.ProfileEditFragment
import app.home2.RecommendFragment
import app.talvinix.RecommendEditFragment
import app.lifecycle.fragment.ActivityUtils
import app.settings.MainSettingLp
import app.res.AppColors
import app.ui.bubble.ComposeFragment
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.github.dravedor.utils.ext.LaunchParams

enum class SidebarPage(
    val bgColor: Int,
    val floatPlay: Boolean = true,
) : LaunchParams {
    Profile(bgColor = AppColors.bgSecondary) {
        override fun newInstance() = ProfileEditFragment()
    },
    MyStar(bgColor = AppColors.bgPrimary) {
        override fun newInstance() = RecommendFragment()
    },
    History(bgColor = AppColors.bgPrimary) {
        override fun newInstance() = HomeFragment()
    },

    Setting(bgColor = AppColors.bgSecondary, floatPlay = false) {
        override fun newInstance(): Fragment {
            return MainSettingLp()
        }
    },

    Album(bgColor = AppColors.bgPrimary) {
        override fun newInstance(): Fragment {
            return AlbumListFragment()
        }
    },

    MyRadio(bgColor = AppColors.bgPrimary) {
        override fun newInstance(): Fragment {
            // MyRadio has no Fragment class of its own: it passes a ComposeFragment factory and
            // the MySpaceLp singleton, wrapped in ComposeLpWrap, to ActivityUtils.createFragment.
            return ActivityUtils.createFragment({
                ComposeFragment()
            }, ComposeLpWrap(MySpaceLp))
        }
    },
    LaterListen(bgColor = AppColors.bgPrimary) {
        override fun newInstance(): Fragment {
            return RecommendEditFragment()
        }
    };

    /**
     * Each call builds a new Fragment; the constants keep no instance.
     */
    abstract fun newInstance(): Fragment

    final override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    final override fun describeContents() = 0

    object SidebarPageCreator : Parcelable.Creator<SidebarPage> {

        override fun createFromParcel(parcel: Parcel): SidebarPage {
            // Throws if the string is null or matches no constant name.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SidebarPage?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SidebarPage> = SidebarPageCreator

    }

}
