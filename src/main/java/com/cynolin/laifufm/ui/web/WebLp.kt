/*
 * Carries a web URL and a New Year flag between screens. These values travel as intent extras
 * through launch and fromIntent, or as a parcel through writeToParcel and CREATOR. The flag
 * decides which web fragment AliWebViewAct creates.
 */
package com.cynolin.laifufm.ui.web

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.WebLpAbs

class WebLp(
    val url1: String,
    val newYear: Boolean = false
) : WebLpAbs(WebHosts.follow(url1)) {

    companion object {
        /**
         * The keys must match the extras written by launch. Missing extras become an empty URL and
         * false.
         */
        fun fromIntent(intent: Intent): WebLp {
            return WebLp(
                intent.getStringExtra("url") ?: "",
                intent.getBooleanExtra("laifu_web_is_new_year", false)
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<WebLp> = WebLpCreator()
        class WebLpCreator: Parcelable.Creator<WebLp> {
            override fun createFromParcel(source: Parcel): WebLp {
                // Fields are read in the order writeToParcel wrote them, a string then an int. Any
                // nonzero int counts as true.
                return WebLp(source.readString()!!, source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<WebLp?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun getFragmentFactory(): () -> Fragment {
        return if (newYear) ::WebFragNewYear else ::WebPage
    }

    /**
     * Without a context, the most recent activity on the stack is used. If there is none, the call
     * does nothing.
     */
    fun launch(context: Context? = null) {
        val ctx = context ?: BaseActivity.activityStack.lastOrNull()
            ?: return
        ctx.startActivity(Intent(ctx, AliWebViewAct::class.java).apply {
            // This passes the inherited url built by WebHosts.follow, not url1.
            putExtra("url", url)
            putExtra("laifu_web_is_new_year", newYear)
        })
    }



    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url1)
        // The boolean is stored as 1 or 0.
        dest.writeInt(if (newYear) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
