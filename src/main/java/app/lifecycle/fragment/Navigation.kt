package app.lifecycle.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.github.dravedor.utils.ext.LaunchParams
import kotlin.reflect.KClass

/** Key of the LaunchParams in an activity's intent extras and in a fragment's arguments. */
const val LAUNCH_PARAMS_KEY = "launch_params"

@Suppress("DEPRECATION")
private fun Bundle.launchParams(): LaunchParams? =
    if (Build.VERSION.SDK_INT >= 33) getParcelable(LAUNCH_PARAMS_KEY, Parcelable::class.java) as? LaunchParams
    else getParcelable<Parcelable>(LAUNCH_PARAMS_KEY) as? LaunchParams

object ActivityUtils {
    /**
     * Starts [cls] with [lp] in its extras; from a non-activity context the activity gets a new task.
     */
    @JvmStatic
    fun startActivity(ctx: Context, cls: KClass<out Activity>, lp: LaunchParams?, options: Bundle?) {
        val intent = Intent(ctx, cls.java)
        if (lp != null) intent.putExtra(LAUNCH_PARAMS_KEY, lp)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent, options)
    }

    @JvmStatic
    fun getLaunchParams(fragment: Fragment): LaunchParams? = fragment.arguments?.launchParams()

    @JvmStatic
    fun getLaunchParams(activity: Activity): LaunchParams? = activity.intent?.extras?.launchParams()

    /** Builds a fragment and puts [lp] into its arguments. */
    @JvmStatic
    @JvmOverloads
    fun <T : Fragment> createFragment(factory: () -> T, lp: LaunchParams? = null): T = factory().apply {
        if (lp != null) arguments = (arguments ?: Bundle()).apply { putParcelable(LAUNCH_PARAMS_KEY, lp) }
    }
}

/** The fragment's LaunchParams; throws when it has none of type [T]. */
inline fun <reified T : LaunchParams> Fragment.getLaunchParams(): T = ActivityUtils.getLaunchParams(this) as T

/** A request code from the class, in the 16 bits activities and fragments accept. */
fun requestCodeFor(cls: KClass<*>): Int = cls.java.name.hashCode() and 0xFFFF

fun Context.showMessage(msg: String, short: Boolean) = DialogHelper.toast(this, msg, short)

/** Starts activity [cls] with [lp]; the result comes back to the calling activity under [requestCodeFor]. */
fun Context.startActivityWithCallback(cls: KClass<*>, lp: LaunchParams, options: Bundle?) {
    val intent = Intent(this, cls.java).putExtra(LAUNCH_PARAMS_KEY, lp)
    if (this is Activity) startActivityForResult(intent, requestCodeFor(cls), options)
    else startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
}

/** Starts activity [cls] with [lp]; the result comes back to this fragment. */
@Suppress("DEPRECATION")
fun Fragment.startFragmentWithCallback(cls: KClass<*>, lp: LaunchParams, options: Bundle?) {
    startActivityForResult(Intent(requireContext(), cls.java).putExtra(LAUNCH_PARAMS_KEY, lp), requestCodeFor(cls), options)
}

object FragmentFinisher {
    /**
     * Closes a page: a dialog is dismissed, a pushed page is popped, and the last page finishes
     * its activity.
     */
    @JvmStatic
    fun finish(fragment: Fragment) {
        if (fragment is DialogFragment) {
            fragment.dismiss(); return
        }
        val fm = fragment.parentFragmentManager
        if (fm.backStackEntryCount > 0) fm.popBackStack() else fragment.activity?.finish()
    }
}
