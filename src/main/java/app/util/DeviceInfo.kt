/*
 * Reads facts about the device and the app. The model and OS release come from Build constants,
 * and the ID from the secure ANDROID_ID setting. The screen width comes from display metrics, and
 * the version code and name from the app's own package info.
 */
package app.util

import android.os.Build
import android.provider.Settings
import com.github.dravedor.utils.ui.BaseActivity

object DeviceInfo {
    /**
     * Every getter that needs a context reads the activity returned by BaseActivity.currentActivity().
     */
    fun getContext(): BaseActivity = BaseActivity.currentActivity()
    fun  getAndroidId(): String = Settings.Secure.getString(
        getContext().contentResolver, Settings.Secure.ANDROID_ID
    )
    fun  getModel(): String = Build.MODEL
    fun  getDisplayMetrics2() = getContext().resources.displayMetrics
    fun  getScreenWidth() = getDisplayMetrics2().widthPixels
    fun  getPackageInfo2() = getContext().packageManager.getPackageInfo(getContext().packageName, 0)
    fun  getOsVersion(): String = Build.VERSION.RELEASE
    /**
     * longVersionCode is narrowed with toInt, so only its low 32 bits are kept.
     */
    fun  getVersionCode() = getPackageInfo2().longVersionCode.toInt()
    fun  getVersionName() = getPackageInfo2().versionName!!
}
