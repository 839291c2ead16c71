/*
 * Loads the app's background drawable for a view and tints it with the background tint attribute,
 * or gives null when no drawable is loaded.
 */
package app.host

import android.graphics.drawable.Drawable
import android.view.View
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.tintWithAttr
import app.res.AppColors
import app.res.AppDrawables

fun View.resolveBackground(): Drawable? = getDrawableFrom(AppDrawables.background)?.tintWithAttr(AppColors.backgroundTint)
