package app.host

import android.graphics.drawable.Drawable
import android.view.View
import app.lifecycle.fragment.drawableFrom
import app.lifecycle.fragment.tint
import app.res.AppColors
import app.res.AppDrawables

/**
 * The result may be null, so callers must handle a missing drawable.
 */
fun View.resolveBackground(): Drawable? = drawableFrom(AppDrawables.background).tint(AppColors.backgroundTint)
