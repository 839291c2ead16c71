package app.lifecycle.fragment

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.tencent.bugly.crashreport.CrashReport
import com.bumptech.glide.Glide
import com.github.dravedor.utils.ext.IApiResp
import com.google.gson.Gson
import java.io.File

/**
 * Files and JSON of the app: the shared Gson, the image loader, and saving to files under
 * [rootDir].
 */
object BitmapSaver {
    private var gson: Gson = Gson()

    @JvmStatic
    fun setGson(value: Gson) {
        gson = value
    }

    @JvmStatic
    fun gson(): Gson = gson

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** Loads [url] into [view] with Glide, showing [placeholder] until it arrives. */
    @JvmStatic
    fun load(view: ImageView, url: String?, @DrawableRes placeholder: Int) {
        Glide.with(view).load(url).placeholder(placeholder).into(view)
    }

    @JvmStatic
    fun rootDir(): File = application.filesDir

    /** Makes sure the parent directory of [file] exists. */
    @JvmStatic
    fun prepare(file: File): File = file.apply { parentFile?.ensureDirectory() }

    @JvmStatic
    fun save(bitmap: Bitmap, file: File) {
        prepare(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @JvmStatic
    fun saveJson(json: String, file: File) {
        prepare(file).writeText(json)
    }

    @JvmStatic
    fun saveJson(file: File, value: Any?) = saveJson(toJson(value), file)
}

object DebugLog {
    @JvmStatic
    fun isEnabled(): Boolean = isDebug()

    @JvmStatic
    fun log(msg: String) {
        Log.d("DebugLog", msg)
    }
}

object ErrorReporter {
    /** Sends a caught error to the crash reporter. */
    @JvmStatic
    fun report(e: Throwable) = CrashReport.postCatchedException(e)
}

/** A server reply that is not ok; [resp] gives the reply. */
class ApiException(private val apiResp: IApiResp<*>) : Exception(apiResp.msgNonNull()) {
    fun resp(): IApiResp<*> = apiResp
}

/** The server is still making the previous program; the message is shown to the user. */
class ProgramBusyException(message: String) : Exception(message)

fun logD(tag: String, msg: String) {
    Log.d(tag, msg)
}

/** Logs this text through Timber under the app tag. */
fun String.log() = app.ui.AppLogger.logDebug(null, this)

/** A log tag for [value]: its class name. */
fun tagOf(value: Any?): String = value?.javaClass?.simpleName ?: "null"

object DarkModeUtils {
    /** True when the configuration of [ctx] is in night mode. */
    @JvmStatic
    fun isDarkMode(ctx: android.content.Context): Boolean =
        (ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
}
