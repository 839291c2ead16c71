/*
 * Holds the current cover bitmap as state, null until setCover emits one.
 */
package app.home2

import android.graphics.Bitmap
import com.github.dravedor.utils.ui.EventViewModel

class CoverBitmapModel : EventViewModel() {
    val coverState = createStateFlow<Bitmap?>(null)

    fun setCover(bitmap: Bitmap) {
        coverState.emitTo(bitmap)
    }
}
