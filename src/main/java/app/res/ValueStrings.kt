package app.res

import com.cynolin.laifufm.R

/** The app's string resources under the names the code uses. */
object ValueStrings {
    @JvmField val collect = R.string.collect
    @JvmField val collected = R.string.collected
    @JvmField val delete = R.string.delete
    @JvmField val setPrivate = R.string.set_private
    @JvmField val setPublic = R.string.set_public
    @JvmField val uncollect = R.string.uncollect
}
